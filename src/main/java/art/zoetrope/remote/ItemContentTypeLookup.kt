/*
 * Turns an item content-type function into an index lookup over items.
 */
package art.zoetrope.remote

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
