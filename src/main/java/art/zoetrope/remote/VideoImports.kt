package art.zoetrope.remote

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID

/** A picked video copied into this app's cache, with what its metadata reports. */
class VideoDraft(val file: File, val thumbnail: Bitmap, val width: Int, val height: Int, val durationMs: Long)

/** The Zoetrope refused a video upload (HTTP 400 or 413). */
class VideoUploadRejected(message: String) : IOException(message)

object VideoRules {
    /** Throws IllegalArgumentException for an empty file or one over the frame's video limit. */
    fun validateSize(bytes: Long, maxBytes: Int) {
        require(bytes in 1..maxBytes.toLong()) { "The video exceeds this frame's upload limit. Use a square MP4 under 50 MB." }
    }
}

object VideoImports {
    fun createFile(context: Context): File =
        File(File(context.cacheDir, "video_imports").apply { mkdirs() }, "${UUID.randomUUID()}.mp4")

    /**
     * Copies the picked video into file, then reads its size, duration and first frame.
     */
    fun load(context: Context, uri: Uri, file: File): VideoDraft {
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("This video could not be opened.")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            fun number(key: Int) = retriever.extractMetadata(key)?.toLongOrNull()
            val width = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = number(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val duration = number(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val thumbnail = retriever.getFrameAtTime(0L)
            if (width == null || height == null || duration == null || thumbnail == null) {
                throw IOException("This video could not be read. MP4/H.264 is recommended.")
            }
            return VideoDraft(file, thumbnail, width.toInt(), height.toInt(), duration)
        } finally {
            retriever.release()
        }
    }
}
