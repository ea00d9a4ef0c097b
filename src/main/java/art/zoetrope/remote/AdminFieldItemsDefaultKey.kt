/*
 * Per-option key function that returns null for any option.
 */
package art.zoetrope.remote

import org.json.JSONObject

private class AdminFieldItemsDefaultKey : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
