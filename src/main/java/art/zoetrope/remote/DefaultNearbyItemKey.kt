/*
 * Key function that ignores its item and always returns null.
 */
package art.zoetrope.remote

object DefaultNearbyItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
