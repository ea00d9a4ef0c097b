/*
 * Key function that ignores its item and always returns null.
 */
package art.zoetrope.remote

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
