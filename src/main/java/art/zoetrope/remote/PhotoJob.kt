/*
 * Models an upload job's status as reported by the frame and turns it into a message for the user.
 * parse checks that the response's job ID matches the expected one after normalization and that
 * the status is one of six known values. The returned job carries the normalized expected ID.
 * terminal treats ready, failed and error as final.
 */
package art.zoetrope.remote

import java.util.UUID
import org.json.JSONObject

data class PhotoJob(val id: String, val status: String, val mediaKind: String = "photo") {
    val terminal get() = status in setOf("ready", "failed", "error")

    /**
     * Statuses without their own text, such as processing, share the pending wording.
     */
    val message get() = when (status) {
        "pending" -> "${label} received. Its description is being prepared."
        "retry" -> "${label} received. The frame will retry preparing its description."
        "ready" -> "${label} ready."
        "failed", "error" -> "${label} processing failed. Check the frame."
        else -> "${label} received. Its description is being prepared."
    }

    private val label get() = if (mediaKind == "video") "Video" else "Photo"

    companion object {
        /**
         * Gives 32 lowercase hex characters, the form that normalizedID accepts.
         */
        fun newID() = UUID.randomUUID().toString().replace("-", "")

        /**
         * Lowercases the ID and strips hyphens, so a hyphenated uppercase UUID compares equal to
         * its compact form. Anything that is not then 32 hex digits throws.
         */
        fun normalizedID(id: String): String = id.lowercase().replace("-", "").also {
            require(it.matches(Regex("[0-9a-f]{32}"))) { "Invalid upload identifier." }
        }

        fun parse(json: JSONObject, expected: String): PhotoJob {
            val job = json.getJSONObject("job")
            require(normalizedID(job.getString("id")) == normalizedID(expected)) {
                "Unexpected upload response. Check the frame."
            }
            val status = job.getString("status")
            require(status in setOf("pending", "processing", "retry", "ready", "failed", "error")) {
                "Unknown upload status. Check the frame."
            }
            // A missing media_kind defaults to photo. Any value other than video is labelled
            // Photo.
            val mediaKind = job.optString("media_kind", "photo")
            return PhotoJob(normalizedID(expected), status, mediaKind)
        }
    }
}
