/*
 * Maps a list index to the string key of the option at that index.
 */
package art.zoetrope.remote

import org.json.JSONObject

private class AdminFieldItemKey(
    private val key: (JSONObject) -> String,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
