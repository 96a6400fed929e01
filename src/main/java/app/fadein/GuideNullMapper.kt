/*
 * Returns null for every row string, whatever its value.
 */
package app.fadein

object GuideNullMapper : (String) -> Any? {
    override fun invoke(row: String): Any? {
        return null
    }

}
