/*
 * Stores a named group of members under a profile and round-trips it through a JSON object with
 * json and parse.
 */
package art.zoetrope.remote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SavedGroup(
    val id: String,
    val name: String,
    val profile: String,
    val members: List<String>,
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("profile", profile)
        .put("members", JSONArray(members))

    companion object {
        @Throws(JSONException::class)
        fun parse(json: JSONObject) = SavedGroup(
            json.getString("id"),
            json.getString("name"),
            json.getString("profile"),
            json.getJSONArray("members").let { array ->
                (0 until array.length()).map(array::getString).distinct()
            },
        )
    }
}
