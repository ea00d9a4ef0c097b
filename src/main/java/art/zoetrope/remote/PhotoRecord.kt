/*
 * A per-member upload record, stored as JSON under member, name, id, state and message. parse
 * normalizes the ID and throws on an invalid one.
 */
package art.zoetrope.remote

import org.json.JSONObject

data class PhotoRecord(
    val memberID: String,
    val memberName: String,
    val id: String,
    val state: String,
    val message: String,
) {
    /**
     * Any state outside ready, failed and error counts as pending, including unknown states.
     */
    val pending get() = state !in setOf("ready", "failed", "error")

    fun json() = JSONObject()
        .put("member", memberID)
        .put("name", memberName)
        .put("id", id)
        .put("state", state)
        .put("message", message)

    companion object {
        fun parse(json: JSONObject) = PhotoRecord(
            json.getString("member"),
            json.getString("name"),
            PhotoJob.normalizedID(json.getString("id")),
            json.getString("state"),
            json.optString("message"),
        )
    }
}
