package art.zoetrope.remote

/**
 * A content-type function that returns null for every item.
 */
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
