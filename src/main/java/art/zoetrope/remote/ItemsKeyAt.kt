package art.zoetrope.remote

/** Returns the key of the item at the given index. */
class ItemsKeyAt(
    private val key: ((item: Any?) -> Any),
    private val items: List<Any?>,
) : (Int) -> Any {
        /**
         * Index must lie within items, or the lookup throws.
         */
        override fun invoke(index: Int) = key(items[index])
    }
