/*
 * Maps a list index to its key's content type through the lookup.
 */
package art.zoetrope.remote

private class ReorderHomeContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
