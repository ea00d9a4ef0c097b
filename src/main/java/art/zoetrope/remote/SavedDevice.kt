/*
 * Holds a remembered device and turns it to and from a JSON object. json writes each field under a
 * fixed key and parse reads the same keys back, so the two must agree on names such as people and
 * discovery_services.
 */
package art.zoetrope.remote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

data class SavedDevice(
    val host: String,
    val name: String = host,
    val serial: String = "",
    val profile: String = "",
    val id: String = UUID.randomUUID().toString(),
    val cachedPeople: List<String>? = null,
    val discoveryServices: Set<String> = emptySet(),
) {
    fun json(): JSONObject = JSONObject()
        .put("host", host)
        .put("name", name)
        .put("serial", serial)
        .put("profile", profile)
        .put("id", id)
        .put("people", cachedPeople?.let { JSONArray(it) })
        .put("discovery_services", JSONArray(discoveryServices.sorted()))

    companion object {
        @Throws(JSONException::class)
        fun parse(json: JSONObject) = SavedDevice(
            host = HostPolicy.normalize(json.getString("host")),
            name = json.optString("name"),
            serial = json.optString("serial"),
            profile = json.optString("profile"),
            id = json.optString("id").ifBlank { UUID.randomUUID().toString() },
            cachedPeople = json.optJSONArray("people")?.let { array ->
                (0 until array.length()).map(array::getString)
            },
            discoveryServices = json.optJSONArray("discovery_services")?.let { array ->
                (0 until array.length()).map(array::getString).toSet()
            } ?: emptySet(),
        )
    }
}
