/*
 * Keeps the state for choosing, cropping and uploading one photo or video to a single Zoetrope or
 * to every matching member of a group, and tracks the uploads that are still pending. A selection
 * is loaded by select or selectVideo, the frame size is fetched through config, and upload hands
 * the captured selection and the eligible members to uploadAll. Most actions return early while
 * busy is set, and work keeps the latest launched job so close can cancel it. Pending records are
 * saved per host in SharedPreferences and polled by poll, either on request or by a tracker that
 * runs only between resume and pause.
 */
package art.zoetrope.remote

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * In demo mode config returns fixed sizes without any network call, canUpload is always false, and
 * neither poll nor startTracking does anything.
 */
class PhotoController(
    val device: DeviceState,
    internal val context: Context,
    private val scope: CoroutineScope,
    internal val store: DeviceStore,
    val demo: Boolean = false,
) {
    /**
     * A video draft and a photo source are never both kept: select clears video and selectVideo
     * clears source.
     */
    internal var video by mutableStateOf<VideoDraft?>(null)
        private set
    var source by mutableStateOf<Bitmap?>(null)
        private set
    var preview by mutableStateOf<Bitmap?>(null)
        internal set
    var size by mutableStateOf<PhotoSize?>(null)
        private set
    var position by mutableStateOf(CropPosition())
        internal set
    var applied by mutableStateOf<CropRegion?>(null)
        internal set
    /**
     * Incremented each time the source or video is replaced, rotated or discarded, so observers
     * can tell one selection from the next.
     */
    var sourceVersion by mutableIntStateOf(0)
        private set
    var cropOpen by mutableStateOf(false)
    var name by mutableStateOf("")
    var people by mutableStateOf(false)
    var busy by mutableStateOf(false)
        internal set
    var checking by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
        private set
    internal val records = mutableStateListOf<PhotoRecord>()
    /**
     * Id of this controller's latest batch. report writes group results only while
     * device.batchToken still equals it, so a newer batch started on the same device state takes
     * over the results list.
     */
    private var batch = ""
    /**
     * update mirrors state changes into the group results only for record ids in this set, and
     * upload empties it at the start of each batch.
     */
    internal var activeIDs = setOf<String>()
    private var visible = false
    private var work: Job? = null
    private var tracker: Job? = null

    private val prefs: SharedPreferences = context.getSharedPreferences("photo_operations", Context.MODE_PRIVATE)
    /**
     * Records are stored under the saved host, so each host keeps its own list of pending uploads.
     */
    private val key = device.saved.host

    /**
     * A parse failure partway through keeps the records read before it and sets error instead of
     * throwing.
     */
    init {
        try {
            val array = JSONArray(prefs.getString(key, "[]"))
            for (index in 0 until array.length()) records += PhotoRecord.parse(array.getJSONObject(index))
        } catch (failure: Throwable) {
            error = "Upload tracking could not be restored. Check the frame before uploading the same photo again."
        }
    }

    val offersVideo: Boolean get() =
        (device.snapshot?.profile ?: device.saved.profile) == "zoe"

    val pending: Boolean get() = records.any { it.pending }
    /**
     * The device or group itself must be free, and at least one member with the same profile must
     * be online, not disposed and not busy.
     */
    val available: Boolean get() =
        !device.disposed && !device.busy && members().any {
            it.online && !it.disposed && !it.busy && it.saved.profile == device.saved.profile
        }
    val canUpload: Boolean get() = !demo && !busy && available && (preview != null || video != null) &&
        PhotoRules.validName(name)

    /**
     * A group yields a copy of its members list, and a single device yields only itself.
     */
    private fun members(): List<DeviceState> =
        if (device.isGroup) device.members.toList() else listOf(device)

    // Only uploads that are still being tracked are kept across restarts.
    internal fun persist(): Boolean =
        prefs.edit().putString(key, JSONArray(records.filter { it.pending }.map { it.json() }).toString()).commit()

    /**
     * Tries each online member with the same profile in order and returns the size from the first
     * that answers. Comparing api and generation after each suspending call rejects answers from a
     * connection that was replaced in the meantime. When every member fails, the last failure is
     * thrown; with no candidates, an IllegalStateException is. In demo mode an "ink" profile gets
     * 1200×1600 and any other profile gets 2048×2048.
     */
    private suspend fun config(wantsVideo: Boolean = false): PhotoSize {
        require(!wantsVideo || offersVideo) { "Video upload is available on LCD Zoetropes only." }
        if (demo) {
            return if (device.saved.profile == "ink") PhotoSize(1200, 1600) else PhotoSize(2048, 2048)
        }
        var failure: Exception? = null
        val candidates = members().filter {
            it.online && !it.disposed && it.saved.profile == device.saved.profile
        }
        for (member in candidates) {
            val api = member.api
            val generation = member.generation
            try {
                api.snapshot(member.saved)
                check(!member.disposed && member.api === api && generation == member.generation) {
                    "Connection changed. Choose the photo again."
                }
                val config = api.photoConfig()
                check(!member.disposed && member.api === api && generation == member.generation) {
                    "Connection changed. Choose the photo again."
                }
                // A null videoMaxBytes fails this member, and the loop then moves on to the next
                // one.
                check(!wantsVideo || config.videoMaxBytes != null) {
                    "This Zoetrope needs a firmware update for video uploads."
                }
                return config.size
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failure = error
            }
        }
        throw failure ?: IllegalStateException("Connect a Zoetrope to prepare the photo format.")
    }

    /**
     * The bitmap is decoded on the IO dispatcher before any state changes, so a failed decode
     * leaves the previous selection in place. The camera file is deleted in finally, whether or
     * not the decode succeeded.
     */
    fun select(uri: Uri, cameraFile: File? = null) {
        if (busy) return
        busy = true
        error = null
        message = null
        work = scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) { selectBitmap(uri) }
                video?.file?.delete()
                video = null
                source = bitmap
                sourceVersion++
                preview = null
                applied = null
                position = CropPosition()
                // Clearing size before config means that if config throws, no size from the
                // previous photo remains, and adjust can fetch it again.
                size = null
                size = config()
                cropOpen = true
            } catch (error: CancellationException) {
                throw error
            } catch (failure: OutOfMemoryError) {
                error = "This photo is too large. Choose a smaller image."
            } catch (failure: Exception) {
                error = failure.message ?: "This photo could not be opened."
            } finally {
                cameraFile?.delete()
                busy = false
            }
        }
    }

    /**
     * config runs first, so a frame without video support fails before any file is created or
     * copied.
     */
    fun selectVideo(uri: Uri) {
        if (busy) return
        busy = true
        error = null
        message = null
        work = scope.launch {
            var temp: File? = null
            try {
                config(wantsVideo = true)
                val file = VideoImports.createFile(context)
                temp = file
                val draft = withContext(Dispatchers.IO) { loadVideoImport(uri, file) }
                video?.file?.delete()
                video = draft
                // Once the draft owns the file, temp is cleared, so the finally block deletes the
                // file only when the import failed.
                temp = null
                source = null
                preview = null
                applied = null
                size = null
                cropOpen = false
                people = false
                sourceVersion++
            } catch (error: CancellationException) {
                throw error
            } catch (failure: OutOfMemoryError) {
                error = "Not enough memory to preview this video."
            } catch (failure: Exception) {
                error = failure.message ?: "This video could not be opened. MP4/H.264 is recommended."
            } finally {
                temp?.delete()
                busy = false
            }
        }
    }

    /**
     * When the size is already known, the crop opens without a network call; otherwise the size is
     * fetched first.
     */
    fun adjust() {
        if (busy || source == null) return
        if (size != null) { cropOpen = true; return }
        busy = true
        error = null
        work = scope.launch {
            try {
                size = config()
                cropOpen = true
            } catch (error: CancellationException) {
                throw error
            } catch (failure: Exception) {
                error = failure.message ?: "Photo format unavailable."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Rotation runs on the Default dispatcher, and the crop position, applied region and preview
     * are reset because they refer to the old orientation.
     */
    fun rotate() {
        val current = source ?: return
        if (busy) return
        busy = true
        error = null
        work = scope.launch {
            try {
                val rotated = withContext(Dispatchers.Default) { rotateRender(current) }
                source = rotated
                sourceVersion++
                position = CropPosition()
                applied = null
                preview = null
            } catch (failure: OutOfMemoryError) {
                error = "Not enough memory to rotate this photo."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Source and size are captured here, so the three-argument applyCrop works with these values
     * even if the fields change later.
     */
    fun applyCrop(value: CropPosition) {
        val current = source ?: return
        val currentSize = size ?: return
        if (busy) return
        busy = true
        error = null
        work = scope.launch { applyCrop(value, current, currentSize) }
    }

    /**
     * The name and people flags are kept here; upload clears them itself after a submitted batch.
     */
    fun discard() {
        if (busy) return
        video?.file?.delete()
        video = null
        source = null
        preview = null
        applied = null
        size = null
        cropOpen = false
        sourceVersion++
    }

    /**
     * The selection is captured before the job starts. A photo needs a source, an applied crop and
     * a size, while a video needs only its draft. Each target is stored with the api and
     * generation it had at this point.
     */
    fun upload() {
        if (!canUpload) return
        val draft = video
        val currentSource = source
        val currentApplied = applied
        val currentSize = size
        if (draft == null && (currentSource == null || currentApplied == null || currentSize == null)) return
        val label = if (draft != null) "Video" else "Photo"
        val submittedName = name.trim()
        // The portrait flag applies only to photos.
        val portrait = draft == null && people

        val all = members()
        val targets = all.filter {
            it.online && !it.busy && !it.disposed && it.saved.profile == device.saved.profile
        }.map { UploadTarget(it, it.api, it.generation) }
        // Finished records are removed, so the list holds only pending uploads plus the ones this
        // batch adds.
        records.removeAll { !it.pending }
        val id = UUID.randomUUID().toString()
        batch = id
        device.batchToken = id
        activeIDs = emptySet()
        // Every member gets a row in advance. For example, in a group of three with one member
        // offline, two rows read "Waiting" and one reads "Skipped".
        if (device.isGroup) {
            device.batchResults.clear()
            device.batchResults += all.map { member ->
                val queued = targets.any { it.member === member }
                GroupResult(
                    member.saved.id,
                    member.name,
                    if (queued) "Waiting" else "Skipped",
                    if (queued) "Preparing ${label.lowercase()}…"
                    else "Offline or busy when upload started. Nothing queued for later.",
                )
            }
        }
        busy = true
        device.busy = true
        error = null
        message = "Preparing ${label.lowercase()}…"
        work = scope.launch {
            // Shared by all member tasks and set once any member's upload is sent. The selection
            // is cleared in finally only then, so a batch where every member failed before sending
            // keeps the photo or video for another try.
            val submitted = AtomicBoolean()
            try {
                // Up to three members run their checks at once, while one photo at a time is
                // rendered for its frame.
                coroutineScope {
                    uploadAll(this, this@PhotoController, targets, Semaphore(3), draft, currentSize, Semaphore(1), label, submitted, submittedName, portrait, currentSource, currentApplied)
                }
            } finally {
                // This runs even on cancellation, so the device and controller are never left
                // busy. Tracking restarts only if the screen is visible and uploads are still
                // pending.
                device.busy = false
                busy = false
                if (submitted.get()) {
                    discard()
                    name = ""
                    people = false
                    message = if (!device.isGroup) "Upload submitted. Check its status below." else "See the result for each frame below."
                }
                if (visible && pending) startTracking()
            }
        }
    }

    /**
     * Members that have no row in batchResults are ignored.
     */
    internal fun report(member: DeviceState, state: String, text: String) {
        if (!device.isGroup || device.batchToken != batch) return
        val index = device.batchResults.indexOfFirst { it.id == member.saved.id }
        if (index >= 0) {
            device.batchResults[index] = GroupResult(member.saved.id, member.name, state, text)
        }
    }

    /**
     * The record is replaced by id, and storage is written even when no record matched. The states
     * "failed" and "error" map to Failed, "unknown" to Unconfirmed and "ready" to Ready; any other
     * state is shown as Accepted.
     */
    internal fun update(record: PhotoRecord) {
        val index = records.indexOfFirst { it.id == record.id }
        if (index >= 0) records[index] = record
        persist()
        if (record.id in activeIDs) {
            members().firstOrNull { it.saved.id == record.memberID }?.let { member ->
                val state = when (record.state) {
                    "failed" -> "Failed"
                    "unknown" -> "Unconfirmed"
                    "ready" -> "Ready"
                    "error" -> "Failed"
                    else -> "Accepted"
                }
                report(member, state, record.message)
            }
        }
    }

    /**
     * Skipped while an upload is in progress. It loops over a copy because update replaces entries
     * in records, and records whose member is missing or disposed are left untouched.
     */
    private suspend fun poll() {
        if (checking || demo || busy) return
        checking = true
        try {
            for (record in records.toList().filter { it.pending }) {
                val member = members().firstOrNull { it.saved.id == record.memberID && !it.disposed } ?: continue
                val api = member.api
                val generation = member.generation
                try {
                    api.snapshot(member.saved)
                    if (
                        api !== member.api ||
                        generation != member.generation ||
                        member.disposed
                    ) throw IllegalStateException("Check failed.")
                    val status = api.photoStatus(record.id)
                    update(record.copy(state = status.status, message = status.message))
                    // A terminal status also refreshes that member's details in the store.
                    if (status.terminal) store.refresh(member)
                } catch (error: CancellationException) {
                    throw error
                } catch (failure: Exception) {
                    // On failure only the message changes; the stored state is kept, so the record
                    // stays pending and is checked again.
                    update(record.copy(message = "Status unavailable. Check the frame, then Check Upload Status. Nothing is resent."))
                }
            }
        } finally { checking = false }
    }

    /**
     * Launched directly on the scope rather than through work, so close does not cancel a check
     * started here.
     */
    fun check() {
        if (checking || busy) return
        scope.launch { poll() }
    }

    fun resume() {
        visible = true
        startTracking()
    }

    fun pause() {
        visible = false
        tracker?.cancel()
        tracker = null
    }

    // Polls pending uploads every 5 seconds, at most 24 times.
    private fun startTracking() {
        if (demo || !visible || !pending || tracker?.isActive == true) return
        tracker = scope.launch {
            repeat(24) {
                if (!pending) return@launch
                poll()
                delay(5_000)
            }
        }
    }

    /**
     * work keeps its last job even after that job has finished. In that case invokeOnCompletion
     * runs the handler immediately, so the file is deleted right away.
     */
    fun close() {
        pause()
        val file = video?.file
        val running = work
        if (running != null) {
            running.cancel()
            // The running job may still use the file, so it is deleted once the job ends.
            running.invokeOnCompletion { file?.delete() }
            video = null
            source = null
            preview = null
            return
        }
        file?.delete()
        video = null
        source = null
        preview = null
    }
}
