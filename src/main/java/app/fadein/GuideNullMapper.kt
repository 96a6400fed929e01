package app.fadein

/**
 * Every row maps to null, so all rows share one content type.
 */
object GuideNullMapper : (String) -> Any? {
    override fun invoke(p1: String): Any? {
        return null
    }

}
