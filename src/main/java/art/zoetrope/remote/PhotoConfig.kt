package art.zoetrope.remote

import org.json.JSONObject

/**
 * Validated photo-upload configuration.
 *
 * Only this library can construct one through the internal [parse]. [size], [maxBytes]
 * and [videoMaxBytes] are safe to display as-is.
 */
class PhotoConfig internal constructor(
    /** Dimensions for uploaded photos. */
    val size: PhotoSize,
    /** Maximum byte size accepted for a single photo upload. */
    val maxBytes: Int,
    internal val csrf: String,
    internal val owner: Any,
    /** Byte limit for a video clip, or null when video uploads aren't available. */
    val videoMaxBytes: Int? = null,
) {
    internal companion object {
        /** Parses a photo-config reply into a fully-validated configuration. */
        internal fun parse(json: JSONObject, owner: Any): PhotoConfig {
            val size = json.getJSONArray("size")
            require(size.length() == 2) { "Invalid photo size." }
            val maxBytes = json.getInt("max_bytes")
            // Accepts 1 KiB to 32 MiB, that is 1024..33,554,432 bytes.
            require(maxBytes in 1024..32 * 1024 * 1024) { "Invalid photo upload limit." }
            val csrf = json.getString("csrf")
            // Only printable ASCII codes 32..126 are accepted, so newlines and control characters
            // are rejected.
            require(csrf.length in 1..1024 && csrf.all { it.code in 32..126 }) { "Invalid photo session." }
            val videoMax = if (json.optBoolean("video_enabled", false)) {
                // An absent or out-of-range video limit becomes null, which turns video off
                // instead of failing the parse the way a bad photo limit does.
                json.optInt("video_max_bytes", 0).takeIf { it in 1..50_000_000 }
            } else null
            return PhotoConfig(PhotoSize(size.getInt(0), size.getInt(1)), maxBytes, csrf, owner, videoMax)
        }
    }
}
