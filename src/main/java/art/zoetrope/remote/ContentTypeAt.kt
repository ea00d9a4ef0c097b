/*
 * Adapts an item-based content-type function so it can be looked up by index in items.
 */
package art.zoetrope.remote

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
