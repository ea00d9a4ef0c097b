/*
 * JSONObject helpers: rows lists an array's objects and is empty when the array is absent, and
 * strings maps each key to its string.
 */
package art.zoetrope.remote

import org.json.JSONObject

fun JSONObject.rows(key: String): List<JSONObject> =
    optJSONArray(key)?.let { rows -> (0 until rows.length()).map(rows::getJSONObject) }.orEmpty()

fun JSONObject.strings(): Map<String, String> =
    keys().asSequence().associateWith { optString(it) }
