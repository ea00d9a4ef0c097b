/*
 * Runs an administration session against one device: login exchanges a password for a token with
 * an expiry, load fetches a settings page whose cards become editable drafts, and submit sends one
 * card action as a tracked operation. Before an action is sent, its pending record is written to
 * SharedPreferences, so a restarted controller restores it and resumes polling without resending.
 * The epoch and navigation counters let late coroutine results be discarded after lock or back. In
 * demo mode pages come from a bundled asset, open replaces login, and submit only shows a message.
 * Polling runs only between resume and pause.
 */
package art.zoetrope.remote

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

class AdminController(
    private val device: DeviceState,
    private val scope: CoroutineScope,
    context: Context,
    val demo: Boolean = false,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("admin_operations", Context.MODE_PRIVATE)
    /**
     * The key is the profile plus the serial, or the host when the serial is blank, so each device
     * keeps at most one saved pending operation.
     */
    private val pendingKey = "${device.saved.profile}:${device.saved.serial.ifBlank { device.saved.host }}"

    /**
     * Demo data is chosen by the snapshot profile, falling back to "zoe" when there is no
     * snapshot.
     */
    private val preview = if (demo) {
        JSONObject(
            context.assets.open("admin_preview.json").bufferedReader().use { it.readText() },
        ).getJSONObject(device.snapshot?.profile ?: "zoe")
    } else null
    var categories by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var unlocked by mutableStateOf(false); private set
    var page by mutableStateOf<JSONObject?>(null); private set
    val drafts = mutableStateMapOf<String, AdminDraft>()
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var fieldErrors by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var message by mutableStateOf<String?>(null); private set
    /**
     * A saved record that fails to parse is dropped to null rather than failing construction.
     */
    var operation by mutableStateOf<JSONObject?>(
        runCatching { prefs.getString(pendingKey, null)?.let(::JSONObject) }.getOrNull(),
    ); private set

    /**
     * A null operation yields a null state, which is not in the set, so pending is false.
     */
    val pending: Boolean get() = operation?.optString("state") in setOf("queued", "running", "unknown")
    val dirty: Boolean get() = drafts.values.any { it.dirty }
    val name: String get() = device.name

    private var token = ""
    private var expires = 0L
    private var tracking: Job? = null
    private var work: Job? = null
    /**
     * Bumped only by lock; a login that finishes after a lock sees a different value and neither
     * unlocks nor clears busy.
     */
    private var epoch = 0
    /**
     * Each load takes a new value; a document is shown only if no later load or back has bumped it
     * since.
     */
    private var navigation = 0
    /**
     * Stays -1 until a login records the device generation, and session() rejects any mismatch.
     */
    private var sessionGeneration = -1
    private var foreground = false

    private fun key(page: String, card: String) = "$page/$card"

    /**
     * Throws when no page is open or the card has no draft yet.
     */
    fun draft(card: String): AdminDraft = drafts.getValue(key(page!!.getString("id"), card))

    fun open() {
        // Only demo mode unlocks here; real sessions go through login.
        if (!demo || unlocked) return
        categories = preview!!.rows("categories")
        unlocked = true
    }

    /**
     * Pairs with open(): leaving Advanced Settings locks the session, so the password is asked for
     * again.
     */
    fun close() = lock()

    fun login(password: String) {
        if (busy || demo) return
        busy = true; error = null
        val current = epoch
        work = scope.launch {
            try {
                val generation = device.generation
                // The snapshot runs before the generation is compared, so a reconnect during it
                // aborts the login before the password is sent.
                device.api.snapshot(device.saved)
                if (device.disposed || generation != device.generation) throw IllegalStateException("Connection changed. Unlock again.")
                val result = device.api.adminLogin(password)
                if (result.optInt("api_version") != 1 || result.optString("profile") != device.saved.profile)
                    throw IllegalStateException("Unsupported administration response.")
                if (current != epoch) return@launch
                token = result.getString("token")
                // Five seconds are taken off the lifetime, e.g. expires_in 600 gives 595,000 ms
                // from now, so the token is given up before the device rejects it.
                expires = SystemClock.elapsedRealtime() +
                    result.getInt("expires_in") * 1000L - 5_000
                sessionGeneration = generation
                categories = result.rows("categories")
                unlocked = true
                // Resumes polling for an operation restored from preferences or left pending
                // before this login.
                if (pending && foreground) track()
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { handle(e)
            } finally { if (current == epoch) busy = false }
        }
    }

    private fun session(): String {
        // Any failed check clears the token and unlocked, and the thrown code makes handle()
        // report that the password is needed again.
        if (!unlocked || token.isEmpty() || SystemClock.elapsedRealtime() >= expires ||
            sessionGeneration != device.generation || device.disposed
        ) {
            token = ""; unlocked = false
            throw AdminFailure(401, "admin_auth_required", "Unlock Advanced Settings again to continue.")
        }
        return token
    }

    fun load(id: String) {
        if (busy) return
        val visit = ++navigation
        busy = true; error = null; fieldErrors = emptyMap()
        work = scope.launch {
            try { loadDocument(id, visit = visit) }
            catch (e: CancellationException) { throw e
            } catch (e: Exception) { handle(e)
            } finally { busy = false }
        }
    }

    private suspend fun loadDocument(id: String, preserve: String? = null, visit: Int = navigation) {
        val document = preview?.getJSONObject("pages")?.getJSONObject(id)
            ?: device.api.adminPage(id, session())
        require(document.getString("id") == id) { "Unexpected settings page." }
        document.rows("cards").forEach { card ->
            val cardId = card.getString("id")
            val key = key(id, cardId)
            val existing = drafts[key]
            // A dirty draft survives a reload unless its card is the preserve card, which is
            // rebuilt from the new revision.
            if (existing == null || !existing.dirty || cardId == preserve) {
                drafts[key] = AdminDraft(card, document.getString("revision"))
            }
        }
        if (visit == navigation) page = document
    }

    fun back() {
        // Bumping navigation stops an in-flight load from reopening the page being left.
        navigation++; page = null
        fieldErrors = emptyMap(); error = null
    }

    /**
     * Rebuilds every draft of the open page from the page's own card data and revision, dropping
     * unsaved edits.
     */
    fun discardPage() {
        val current = page ?: return
        current.rows("cards").forEach {
            drafts[key(current.getString("id"), it.getString("id"))] =
                AdminDraft(it, current.getString("revision"))
        }
    }

    fun clearFieldError(id: String) { fieldErrors = fieldErrors - id }

    fun submit(card: JSONObject, action: JSONObject) {
        if (demo) { message = "Demo · No settings are saved and no command is sent."; return }
        // Only one operation may be in flight; a disabled action or a locked session sends
        // nothing.
        if (busy || pending || !unlocked || !action.optBoolean("enabled", true)) return
        val pageId = page?.getString("id") ?: return
        val cardId = card.getString("id")
        val draft = draft(cardId)
        busy = true; error = null; fieldErrors = emptyMap(); message = null
        work = scope.launch {
            try {
                var submitted = false
                try {
                    val currentSession = session()
                    device.api.snapshot(device.saved)
                    if (sessionGeneration != device.generation || device.disposed)
                        throw IllegalStateException("Connection changed. Unlock again.")
                    // A UUID without dashes, 32 hex characters, identifies the operation for both
                    // the device and the saved record.
                    val id = UUID.randomUUID().toString().replace("-", "")
                    val body = draft.submission(id, action)
                    val pendingRecord = JSONObject()
                        .put("id", id)
                        .put("state", "queued")
                        .put("page", pageId)
                        .put("card", cardId)
                        .put("action", action.getString("id"))
                    // The pending record is saved before the command is sent.
                    if (!prefs.edit().putString(pendingKey, pendingRecord.toString()).commit())
                        // commit() writes synchronously, so a failed write stops the command from
                        // being sent.
                        throw IllegalStateException("Unable to save operation tracking. Nothing was sent.")
                    operation = pendingRecord
                    // From here on the command may have reached the device, so a failure must not
                    // lead to a resend.
                    submitted = true
                    val accepted = device.api.adminSubmit(pageId, cardId, currentSession, body)
                    require(accepted.optString("id") == id) { "Unexpected operation response." }
                    operation = accepted
                    message = accepted.optString("message", "Submitted. Checking the result…")
                    // A result that is no longer pending is settled at once; otherwise polling
                    // starts if the screen is in the foreground.
                    if (pending) { if (foreground) track() } else finish(pendingRecord, accepted)
                } catch (e: CancellationException) { throw e
                } catch (e: Exception) {
                    // A 4xx AdminFailure means the device rejected the command, so the record is
                    // dropped; any other failure after sending keeps it for tracking.
                    if (submitted && !(e is AdminFailure && e.status in 400..499)) {
                        message = "Connection interrupted. Check Operation to verify the result; the change will not be sent again."
                        if (foreground) track()
                        return@launch
                    }
                    if (submitted) {
                        operation = null
                        prefs.edit().remove(pendingKey).apply()
                    }
                    handle(e)
                }
            } finally { busy = false }
        }
    }

    /**
     * Polling restarts only when a session is unlocked and an operation is still pending.
     */
    fun resume() { foreground = true; if (unlocked && pending) track() }
    fun pause() { foreground = false; tracking?.cancel(); tracking = null }

    fun track() {
        if (demo || !unlocked || !pending || tracking?.isActive == true) return
        tracking = scope.launch {
            // Up to 30 polls two seconds apart, about a minute, before giving up with a paused
            // message.
            repeat(30) {
                val current = operation ?: return@launch
                try {
                    val result = device.api.adminOperation(current.getString("id"), session())
                    require(result.optString("id") == current.getString("id")) {
                        "Unexpected operation response."
                    }
                    val state = result.optString("state")
                    require(state in setOf("queued", "running", "completed", "attention", "interrupted")) {
                        "Unknown operation state. Verify on the frame."
                    }
                    operation = result; message = result.optString("message")
                    if (!pending) { finish(current, result); return@launch }
                } catch (e: AdminFailure) {
                    handle(e)
                    message = "Check the frame's settings before submitting again. If its address or Remote token changed, update Connection settings."; return@launch
                } catch (e: CancellationException) { throw e
                } catch (_: Exception) {
                    message = "Waiting for the frame to reconnect. Your change will not be sent again."
                }
                delay(2_000)
            }
            message = "Tracking paused. Check Operation when the frame is reachable, or verify the result on the frame."
        }
    }

    /**
     * Always removes the saved record; only a completed state also refreshes the affected card.
     */
    private suspend fun finish(current: JSONObject, result: JSONObject) {
        prefs.edit().remove(pendingKey).apply()
        if (result.optString("state") == "completed") {
            val key = key(current.getString("page"), current.getString("card"))
            // Replaces the card's draft with a fresh one from the same card data and revision,
            // dropping the submitted edits.
            drafts[key]?.let { drafts[key] = AdminDraft(it.card, it.revision) }
            if (page?.optString("id") == current.getString("page"))
                // The reload passes the card as preserve, so its draft takes the new revision even
                // if it was edited again meanwhile.
                loadDocument(current.getString("page"), current.getString("card"))
        }
    }

    // Drops the tracked operation and its saved record.
    fun verified() {
        // Also stops polling, so a later resume has nothing pending to track.
        tracking?.cancel(); tracking = null; operation = null; message = null
        prefs.edit().remove(pendingKey).apply()
    }

    private fun handle(failure: Exception) {
        // Only AdminFailure messages reach the user; other exceptions get a generic connection
        // message.
        error = if (failure is AdminFailure) failure.message
        else "Unable to reach Advanced Settings. Check the connection and try again."
        if (failure is AdminFailure) {
            fieldErrors = failure.fields?.strings() ?: emptyMap()
            // An auth-required code ends the session so the next action asks for the password.
            if (failure.code == "admin_auth_required") { unlocked = false; token = "" }
        }
    }

    fun lock() {
        // Bumping epoch and navigation makes any coroutine already past its cancellation points
        // discard its result.
        epoch++; navigation++; pause(); work?.cancel(); work = null
        token = ""; expires = 0L; unlocked = false; busy = false
        page = null; categories = emptyList(); drafts.clear()
        error = null; fieldErrors = emptyMap()
    }
}
