/*
 * Turns a per-option content type function into an index-based lookup over items.
 */
package art.zoetrope.remote

import org.json.JSONObject

private class AdminFieldItemContentType(
    private val contentType: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
