/*
 * Adapts a String mapper into an index lookup: index i maps list[i].
 */
package app.fadein

class GuideIndexMapper(
    val mapper: (String) -> Any?,
    val list: List<String>
) : (Int) -> Any? {
    fun mapItem(i: Int): Any? {
        return mapper(list[i])
    }

    override fun invoke(index: Int): Any? {
        return mapItem(index)
    }
}
