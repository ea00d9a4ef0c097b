package art.zoetrope.remote

/** Returns the content type of the item at the given index. */
class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
        /**
         * Index must lie within items, or the lookup throws.
         */
        override fun invoke(index: Int) = contentType(items[index])
    }
