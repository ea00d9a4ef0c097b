/*
 * Keeps an editable copy of a card's field values as Compose state and builds the JSON body for an
 * action from it. Edits go through set, which applies dependent resets. visible and options read
 * the current values to decide what to show, and submission adds the revision and pending secret
 * clears.
 */
package art.zoetrope.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class AdminDraft(val card: JSONObject, var revision: String) {
    /**
     * Loaded values: a field without a value maps to an empty string, and a repeated id keeps its
     * last value.
     */
    private val baseline = card.rows("fields").associate { it.getString("id") to it.optString("value") }
    val values = mutableStateMapOf<String, String>().apply { putAll(baseline) }
    var clears by mutableStateOf(emptySet<String>())

    /**
     * Setting a field back to its loaded value makes it clean again, but any pending clear keeps
     * the draft dirty.
     */
    val dirty: Boolean get() = values.toMap() != baseline || clears.isNotEmpty()

    fun set(id: String, value: String) {
        values[id] = value
        // Choosing a school resets the artist selection.
        if (id == "STYLE_LOCK_SCHOOL") values["STYLE_LOCK_ARTIST"] = "Any"
        // Engines outside the listed two fall back from the extreme quality levels.
        if (id.startsWith("IMAGE_ENGINE_") && value !in setOf("gpt-image-2.5-flare", "gpt-image-2.5-sunburst")) {
            val quality = id.replace("IMAGE_ENGINE_", "IMAGE_QUALITY_")
            if (values[quality] in setOf("xhigh", "max")) values[quality] = "auto"
        }
    }

    fun visible(field: JSONObject): Boolean {
        val rule = field.optJSONObject("show_when") ?: return true
        val allowed = rule.optJSONArray("values") ?: return true
        val current = values[rule.optString("field")]
        // An unset controlling field matches nothing, so a negated rule shows the field.
        val match = (0 until allowed.length()).any { allowed.getString(it) == current }
        return if (rule.optBoolean("negate")) !match else match
    }

    fun options(field: JSONObject): List<JSONObject> {
        // A missing depends_on looks up the empty id, and if that is unset, no option is filtered
        // out.
        val parent = values[field.optString("depends_on")]
        // For grouped options, the field's current value stays listed even when its group differs
        // from the parent, and repeated values keep only the first.
        return field.rows("options")
            .filter { option ->
                // Options are narrowed by the current value of the field they depend on.
                if (parent.isNullOrEmpty() || parent == "Any") true else if (field.optBoolean("quality_options")) {
                    // The extreme quality levels are offered only for the two listed engines.
                    when (parent) {
                        in setOf("gpt-image-2.5-flare", "gpt-image-2.5-sunburst") -> true
                        else -> option.optString("value") !in setOf("xhigh", "max")
                    }
                } else !option.has("group") || option.optString("group") == parent ||
                    option.optString("value") == values[field.getString("id")]
            }
            .distinctBy { it.getString("value") }
    }

    fun submission(id: String, action: JSONObject): JSONObject {
        // Throws IllegalArgumentException unless the id is exactly 32 lowercase hex characters.
        require(id.matches(Regex("[a-f0-9]{32}")))
        val fields = JSONObject()
        // Read-only fields are left out, and a cleared field is sent as an empty string.
        card.rows("fields").filter { !it.optBoolean("readonly") }.forEach { fields.put(it.getString("id"), if (it.getString("id") in clears) "" else values[it.getString("id")].orEmpty()) }
        return JSONObject()
            .put("operation_id", id)
            .put("revision", revision)
            .put("action", action.getString("id"))
            .put("fields", fields)
            .put("clear_secrets", JSONArray(clears.toList()))
            .put("confirmed", action.optString("confirmation").isNotBlank())
    }
}
