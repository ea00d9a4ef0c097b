/*
 * Sends one photo or video to one frame while a shared semaphore caps how many uploads run at
 * once, and rechecks the frame's connection after each suspending step. A run marks the member
 * busy, fetches a snapshot and the photo config, then encodes JPEG bytes or checks the video size.
 * It saves a tracking record before the upload call, so nothing is sent unless that record was
 * saved. Errors raised before the record exists are reported as skipped, and errors raised after
 * it update the record. uploadToTarget builds one runner and runs it.
 */
package art.zoetrope.remote

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

private class UploadRunner(
    private val slots: Semaphore,
    private val target: UploadTarget,
    private val controller: PhotoController,
    private val clip: VideoDraft?,
    private val originalSize: PhotoSize?,
    private val rendering: Semaphore,
    private val media: String,
    private val attempted: AtomicBoolean,
    private val title: String,
    private val portrait: Boolean,
    private val bitmap: Bitmap?,
    private val region: CropRegion?,
) {
    suspend fun run() {
        slots.withPermit {
            var record: PhotoRecord? = null
            val member = target.member
            // Set only once this run has marked the member busy, so the finally block never clears
            // a busy flag that another run set.
            var claimed = false
            try {
                // Only members other than the controller's own device are refused while busy.
                if (member.disposed || !member.online || (member !== controller.device && member.busy) || member.api !== target.api || member.generation != target.generation) throw IllegalStateException("Frame unavailable or connection changed. $media not sent.")
                member.busy = true
                claimed = true
                val api = target.api
                val snapshot = api.snapshot(member.saved)
                // The snapshot call suspends, so the member's api and generation are checked
                // again. The frame's profile must also match the controller device's saved
                // profile.
                if (snapshot.profile != controller.device.saved.profile || member.disposed || member.api !== target.api || member.generation != target.generation) throw IllegalStateException("Connection changed. $media not sent.")
                controller.store.applySnapshot(member, snapshot)
                val config = api.photoConfig()
                val bytes: ByteArray?
                if (clip == null) {
                    // Group sends skip this check. A single frame whose size no longer equals
                    // originalSize is refused before any encoding.
                    if (!controller.device.isGroup && config.size != originalSize) throw IllegalStateException("The frame's photo format changed. Choose the photo again.")
                    // The rendering semaphore limits how many JPEG encodes run at once, separately
                    // from the upload slots, and the encode runs on the Default dispatcher.
                    bytes = rendering.withPermit { withContext(Dispatchers.Default) { jpegEncode(bitmap, region, config) } }
                } else if (snapshot.profile != "zoe" || config.videoMaxBytes == null) {
                    throw IllegalStateException("Video upload requires an updated LCD Zoetrope. Nothing sent.")
                } else {
                    VideoRules.validateSize(clip.file.length(), config.videoMaxBytes)
                    bytes = null
                }
                // This is the last connection check before a tracking record is created.
                if (member.disposed || member.api !== target.api || member.generation != target.generation) throw IllegalStateException("Connection changed. $media not sent.")
                val created = PhotoRecord(
                    member.saved.id,
                    member.name,
                    PhotoJob.newID(),
                    "unknown",
                    "Upload unconfirmed. Check its status before sending again.",
                )
                controller.records.add(created)
                // If the record cannot be persisted, it is removed again and nothing is uploaded,
                // so the stored records and the in-memory list stay in step.
                if (!controller.persist()) {
                    controller.records.remove(created)
                    throw IllegalStateException("Unable to save upload tracking. $media not sent.")
                }
                record = created
                controller.activeIDs += created.id
                // Set before the network call, so it becomes true even when the upload later
                // throws.
                attempted.set(true)
                val job = if (clip != null) api.uploadVideo(clip.file, title, config, created.id) else api.uploadPhoto(bytes!!, title, portrait, config, created.id)
                controller.update(created.copy(state = job.status, message = job.message))
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation ends the run instead of being recorded
                // as an upload failure.
                throw error
            } catch (error: Exception) {
                val tracked = record
                val typedVideoRejection = error is VideoUploadRejected
                // Once a record exists, only a VideoUploadRejected marks it failed. Any other
                // error keeps its state and warns that delivery is unconfirmed.
                if (tracked != null) {
                    controller.update(tracked.copy(state = if (typedVideoRejection) "failed" else tracked.state, message = if (typedVideoRejection) error.message ?: "Video rejected. Nothing imported." else "Delivery unconfirmed. Check Upload Status; this upload will not be sent again automatically."))
                } else if (!typedVideoRejection) {
                    controller.report(member, "Skipped", error.message ?: "Photo could not be prepared. Nothing sent.")
                    controller.error = error.message
                }
            } catch (_: OutOfMemoryError) {
                controller.report(member, "Skipped", "Not enough memory to prepare this photo. Nothing sent.")
                controller.error = "Not enough memory. Try a smaller photo."
            } finally {
                if (claimed) member.busy = false
            }
            // Refreshes the member only when this run claimed it and the member's connection
            // generation still matches the target's.
            if (claimed && !member.disposed && target.generation == member.generation) {
                controller.store.refresh(member)
            }
        }
    }
}

/** One upload to one target: a single UploadRunner run. */
internal suspend fun uploadToTarget(slots: Semaphore, target: UploadTarget, controller: PhotoController, clip: VideoDraft?, originalSize: PhotoSize?, rendering: Semaphore, media: String, attempted: AtomicBoolean, title: String, portrait: Boolean, bitmap: Bitmap?, region: CropRegion?) =
    UploadRunner(slots, target, controller, clip, originalSize, rendering, media, attempted, title, portrait, bitmap, region).run()
