/*
 * Adapts an item-based key function so it can be looked up by index in items.
 */
package art.zoetrope.remote

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
