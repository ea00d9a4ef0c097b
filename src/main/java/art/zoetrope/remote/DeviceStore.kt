/*
 * Keeps the list of saved remote devices and everything that talks to them. At construction it
 * reloads saved connections from a preferences JSON array and per-host tokens, and clears cached
 * preview files. `add` verifies a host and saves it, `refresh` and `send` drive each device
 * through its RemoteApi, and `discover` turns reported network services into nearby entries by
 * probing unknown hosts. Stale async work is dropped through two counters: each DeviceState's
 * generation, bumped on reconnect and removal, and probeGeneration, bumped when discovery stops.
 * Any change to a saved device is written back with persist.
 */
package art.zoetrope.remote

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

class DeviceStore(application: Application) : AndroidViewModel(application) {
    /**
     * Computed once at construction. It is false when the bundled asset is missing or unreadable,
     * because defaultToken then returns "".
     */
    val hasDefaultToken = defaultToken().isNotBlank()
    private val prefs = application.getSharedPreferences("devices", Context.MODE_PRIVATE)
    private val tokens = TokenStore(application)
    /**
     * Controllers are created lazily by photoFor and adminFor, one per device. They are dropped in
     * remove and shut down in onCleared.
     */
    private val photos = LinkedHashMap<DeviceState, PhotoController>()
    private val admins = LinkedHashMap<DeviceState, AdminController>()
    private var collectionStore: CollectionStore? = null
    val devices = mutableStateListOf<DeviceState>()
    private var discoveryActive = false
    /**
     * Holds every reported nearby device, including ones already saved. `nearby` filters out the
     * saved ones for display.
     */
    private var discovered by mutableStateOf<List<NearbyDevice>>(emptyList())
    /**
     * Bumped by stopDiscovery. A probe compares it with the value it captured, so results from an
     * earlier discovery session are discarded.
     */
    private var probeGeneration = 0
    /**
     * Keyed by host. An entry here blocks a second probe of the same host until the first one
     * finishes.
     */
    private val probes = LinkedHashMap<String, Job>()
    // Limits how many identity probes run at once.
    private val probeSlots = Semaphore(2)
    var connectionError by mutableStateOf<String?>(null)
    var connecting by mutableStateOf(false)
    var discoveryError by mutableStateOf<String?>(null)

    /**
     * Created on first access and then cached. Because `remove` touches it, removing a device can
     * be what creates it.
     */
    val collection: CollectionStore get() =
        collectionStore ?: CollectionStore(this, getApplication(), viewModelScope).also { collectionStore = it }

    /**
     * Hides any discovered entry that matches a saved device. It reads snapshot state, so it
     * recomputes when either list changes.
     */
    val nearby: List<NearbyDevice> get() = discovered.filter { service ->
        devices.none { service.matches(it.saved) }
    }

    init {
        // Preview files get random names in applySnapshot, so files from a previous process are
        // never referenced again and are safe to delete here.
        val previews = File(application.cacheDir, "previews").apply { mkdirs() }
        previews.listFiles()?.forEach { it.delete() }
        // Clear staged files left over from a previous run.
        File(application.cacheDir, "shared").apply { mkdirs() }
            .listFiles()?.forEach { it.delete() }
        // One malformed entry fails the whole load. Devices appended before the failure stay in
        // the list, and persist is skipped, so the stored string is left untouched.
        val loaded = runCatching {
            val array = JSONArray(prefs.getString("saved", "[]"))
            for (i in 0 until array.length()) {
                val saved = SavedDevice.parse(array.getJSONObject(i))
                // An unreadable token keeps the saved device usable; the user
                // re-enters just that connection's token.
                val token = runCatching { tokens.read(saved.host) }
                    .getOrElse {
                        connectionError =
                            "A saved token could not be read. Re-enter it in Connection settings."
                        ""
                    }
                devices += DeviceState(saved, RemoteApi(saved.host, token))
            }
        }.isSuccess
        if (loaded) {
            // Rewrites the stored list from the parsed devices, so it is saved in the form
            // SavedDevice.json produces.
            persist()
        } else {
            connectionError = "Saved connections could not be read. Add your Zoetropes again."
        }
    }

    /**
     * The demo flag only matters on the first call for a device. Later calls return the cached
     * controller unchanged.
     */
    fun photoFor(device: DeviceState, demo: Boolean = false): PhotoController =
        photos.getOrPut(device) { PhotoController(device, getApplication(), viewModelScope, this, demo) }

    fun adminFor(device: DeviceState, demo: Boolean): AdminController =
        admins.getOrPut(device) { AdminController(device, viewModelScope, getApplication(), demo) }

    /**
     * Serializes the whole list as one JSON array. apply() writes asynchronously, so a read right
     * after may not see the disk copy yet.
     */
    private fun persist() {
        val array = JSONArray().also { out -> devices.forEach { out.put(it.saved.json()) } }
        prefs.edit().putString("saved", array.toString()).apply()
    }

    /**
     * The `connecting` flag makes overlapping calls no-ops. onSuccess receives the normalized host
     * only after the device is saved and persisted.
     */
    fun add(hostInput: String, mode: String, customToken: String, onSuccess: (String) -> Unit) {
        if (connecting) return
        connecting = true; connectionError = null
        viewModelScope.launch {
            // Tracks an api that the finally block must close if anything fails before the api is
            // handed to a device.
            var unverified: RemoteApi? = null
            try {
                val host = HostPolicy.normalize(hostInput)
                // In "Custom token" mode a blank value, such as "  ", throws and ends up as
                // connectionError. A null result means the default token is used.
                val selectedToken = when (mode) {
                    "No token" -> ""
                    "Custom token" -> customToken.trim().ifBlank {
                        throw IllegalArgumentException("Enter a token or choose No token.")
                    }
                    // Any other mode uses the bundled default token.
                    else -> null
                }
                // The match uses the normalized host, so reconnecting to the same host updates
                // that entry instead of adding a new one.
                val existing = devices.firstOrNull { it.saved.host == host }
                val api = RemoteApi(host, selectedToken ?: defaultToken())
                unverified = api
                // The identity call runs first, so an unreachable or rejecting host fails before
                // any snapshot is requested.
                api.identity()
                val saved = existing?.saved ?: SavedDevice(host)
                val snapshot = api.snapshot(saved)
                // Rejects a serial that is already saved under a different host. An empty serial
                // skips the check, so two such devices can coexist.
                val duplicate = devices.firstOrNull { other ->
                    other !== existing && snapshot.serial.isNotEmpty() && other.saved.serial == snapshot.serial
                }
                if (duplicate != null) {
                    throw IllegalArgumentException(
                        "This Zoetrope is already saved as ${duplicate.saved.host}."
                    )
                }
                tokens.save(host, selectedToken)
                // A new device is appended only after the token is stored and all checks have
                // passed.
                val device = existing ?: DeviceState(saved, api).also { devices += it }
                if (existing != null) {
                    // Reconnecting an existing host invalidates work started
                    // against the old connection.
                    device.generation++
                    device.api.close()
                    device.mediaJob?.cancel()
                    device.requestedMedia = ""
                    device.askId = null
                }
                // From here on the device owns the api. Clearing `unverified` stops the finally
                // block from closing it.
                device.api = api
                unverified = null
                applySnapshot(device, snapshot)
                persist()
                onSuccess(host)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                connectionError = readable(error)
            } finally {
                unverified?.close()
                connecting = false
            }
        }
    }

    /**
     * Reads the asset on every call. A missing file, bad JSON or a missing "token" key all give
     * "".
     */
    private fun defaultToken(): String = runCatching {
        getApplication<Application>().assets.open("default_connection.json")
            .bufferedReader().use { reader ->
                JSONObject(reader.readText()).getString("token")
            }
    }.getOrDefault("")

    /**
     * Marking the device disposed and bumping its generation before closing the api makes any
     * in-flight refresh, send or preview download discard its result. Admin and photo controllers
     * are shut down first.
     */
    fun remove(device: DeviceState) {
        admins.remove(device)?.lock()
        photos.remove(device)?.close()
        device.disposed = true
        device.generation++
        device.api.close()
        device.mediaJob?.cancel()
        device.mediaFile?.delete()
        // Only the removed device's token is deleted.
        tokens.remove(device.saved.host)
        devices.remove(device)
        // Drops the device's id from the collection, which creates the collection if it was never
        // accessed.
        collection.removeMember(device.saved.id)
        persist()
    }

    /**
     * Only sets the flag. `discover` calls made before this are ignored.
     */
    fun startDiscovery() { discoveryActive = true }

    fun stopDiscovery() {
        discoveryActive = false
        probeGeneration++
        probes.values.toList().forEach { it.cancel() }
        probes.clear()
    }

    /**
     * After merging the item, every saved device with a serial gains the services of the
     * discovered entries that match it. Preferences are written once, and only if some device
     * actually changed.
     */
    internal fun recordDiscovery(item: NearbyDevice) {
        discovered = NearbyDevice.reconcile(discovered, item)
        // Accumulate discovered services on saved devices.
        var persistNeeded = false
        devices.forEach { device ->
            val saved = device.saved
            // Only devices with a known serial are matched.
            if (saved.serial.isBlank()) return@forEach
            val seen = discovered.filter { it.matches(saved) }.flatMap { it.services }.toSet()
            val updated = saved.copy(discoveryServices = saved.discoveryServices + seen)
            if (updated != saved) {
                device.saved = updated
                persistNeeded = true
            }
        }
        if (persistNeeded) persist()
    }

    /**
     * There are three paths. A saved host is recorded from its saved identity, a host already seen
     * gains the new service, and an unknown host starts an identity probe.
     */
    fun discover(service: String, host: String) {
        if (!discoveryActive) return
        val known = devices.firstOrNull { it.saved.host == host }
        if (known != null) {
            // A saved host is reported with its saved identity.
            val saved = known.saved
            recordDiscovery(
                NearbyDevice(
                    service = service,
                    host = host,
                    name = saved.name,
                    serial = saved.serial,
                    profile = saved.profile,
                )
            )
            return
        }
        discovered.firstOrNull { host in it.hosts }?.let {
            recordDiscovery(it.copy(services = it.services + service)); return
        }
        if (probes.containsKey(host)) return
        val generation = probeGeneration
        // The probe starts lazily so it is in `probes` before it runs. Otherwise a fast failure
        // could run its finally before the map entry exists, leaving a stale entry.
        val probe = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                probeSlots.withPermit {
                    // This is checked again after waiting for a permit, because discovery may have
                    // stopped meanwhile.
                    if (!discoveryActive || generation != probeGeneration) return@withPermit
                    // The first attempt uses no token. If identity reports requires_token, the
                    // snapshot is retried through a new api carrying the default token.
                    var api = RemoteApi(host, "")
                    try {
                        val identity = api.identity()
                        if (identity.optBoolean("requires_token")) {
                            api.close()
                            api = RemoteApi(host, defaultToken())
                        }
                        // A failed snapshot still records the device, just without a serial.
                        val snapshot = runCatching { api.snapshot(SavedDevice(host)) }
                            .onFailure { if (it is CancellationException) throw it }
                            .getOrNull()
                        // Discovery may have stopped while the probe was running.
                        if (discoveryActive && generation == probeGeneration) {
                            // Falls back to the host when identity gives no name.
                            val realName = identity.optString("name", host)
                            val serial = snapshot?.serial ?: ""
                            val profile = identity.optString("profile")
                            recordDiscovery(
                                NearbyDevice(
                                    service,
                                    host,
                                    name = realName,
                                    serial = serial,
                                    profile = profile,
                                ),
                            )
                            Log.d("ZoetropeDiscovery", "Identity confirmed at $host")
                        }
                    } finally { api.close() }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                Log.d("ZoetropeDiscovery", "Identity probe failed at $host: ${error.javaClass.simpleName}; will retry")
            } finally {
                // A newer generation may already own the same host key.
                if (generation == probeGeneration) probes.remove(host)
            }
        }
        probes[host] = probe
        probe.start()
    }

    /**
     * Refreshes devices one after another over a copy of the list, so a device removed meanwhile
     * does not break the loop.
     */
    suspend fun refreshAll() = devices.toList().forEach { refresh(it) }

    suspend fun refresh(device: DeviceState) {
        // Skips the refresh while another refresh or a send is in flight, or after removal. `send`
        // refreshes itself once it finishes.
        if (device.refreshing || device.disposed || device.busy) return
        device.refreshing = true
        val generation = device.generation
        try {
            val snapshot = device.api.snapshot(device.saved)
            if (device.disposed || generation != device.generation) return
            applySnapshot(device, snapshot)
            // A tracked ask request is polled on every refresh, and each state is mapped to a
            // notice. A terminal status ends tracking.
            device.askId?.let { id ->
                runCatching { device.api.askStatus(id) }
                    // Keep cancellation from being swallowed by runCatching.
                    .onFailure { if (it is CancellationException) throw it }
                    .onSuccess { status ->
                        if (device.disposed || generation != device.generation) return
                        device.notice = when (status.optString("state")) {
                            "accepted" -> "Request queued. Waiting for your Zoetrope…"
                            "routing" -> "Zoe is interpreting your request…"
                            "dispatched" -> "Request handed to the Zoetrope. Check its screen for the result."
                            "cancelled" -> "Request interrupted by another action."
                            "failed" -> status.optString("error", "The request failed.")
                            else -> "Request status unknown. Check your Zoetrope."
                        }
                        if (status.optBoolean("terminal")) device.askId = null
                    }
                    .onFailure {
                        device.askId = null
                        device.notice = "Tracking unavailable. Check your Zoetrope before sending again."
                    }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Errors are only shown if the device was not removed or reconnected while the
            // snapshot was in flight.
            if (!device.disposed && generation == device.generation) {
                device.online = false
                device.error = readable(error)
            }
        } finally { device.refreshing = false }
    }

    /**
     * Also called from `add` for a freshly verified device. It syncs the saved identity and the
     * discovered entry, then manages the media preview.
     */
    internal fun applySnapshot(device: DeviceState, snapshot: Snapshot) {
        device.snapshot = snapshot
        device.online = true
        device.error = null
        val relabeled = device.saved.copy(
            name = snapshot.name,
            serial = snapshot.serial,
            profile = snapshot.profile,
            cachedPeople = snapshot.people,
        )
        // Writes preferences only when the name, serial, profile or cached people changed.
        if (relabeled != device.saved) { device.saved = relabeled; persist() }
        // Update the matching nearby entry with the refreshed identity.
        discovered.firstOrNull { service -> relabeled.host in service.hosts }?.let {
            recordDiscovery(it.copy(
                name = relabeled.name,
                serial = relabeled.serial,
                profile = relabeled.profile,
            ))
        }
        // With no media shown, any download is cancelled and the preview file is deleted, so the
        // next media key always triggers a fetch.
        if (!snapshot.showsMedia) {
            device.mediaJob?.cancel(); device.requestedMedia = ""
            device.mediaFile?.delete(); device.mediaFile = null; device.mediaVersion = ""
            return
        }
        // Skips keys that are already displayed or already downloading. For example, if key A is
        // shown and B is fetching, a snapshot with A or B does nothing, while C cancels B and
        // fetches C.
        if (snapshot.mediaKey == device.mediaVersion || snapshot.mediaKey == device.requestedMedia) return
        device.mediaJob?.cancel(); device.requestedMedia = snapshot.mediaKey
        val generation = device.generation
        device.mediaJob = viewModelScope.launch {
            val extension = if (snapshot.video) "mp4" else "jpg"
            // The file name is unique, so the displayed preview is never overwritten before the
            // swap below.
            val next = File(getApplication<Application>().cacheDir, "previews/${UUID.randomUUID()}.$extension")
            try {
                device.api.media(snapshot.basename, next)
                val currentSnapshot = device.snapshot
                // The download is discarded if the device was removed or reconnected, or if a
                // newer snapshot shows other media.
                if (device.disposed || generation != device.generation || currentSnapshot?.mediaKey != snapshot.mediaKey) {
                    next.delete(); return@launch
                }
                // The new file is published before the old one is deleted, so the UI never points
                // at a missing file.
                val old = device.mediaFile
                device.mediaFile = next
                device.mediaVersion = snapshot.mediaKey
                device.mediaError = null
                old?.delete()
            } catch (cancelled: CancellationException) {
                next.delete()
                throw cancelled
            } catch (_: Exception) {
                // Because requestedMedia is cleared in finally, the next refresh with the same key
                // retries the download.
                device.mediaError = "Preview unavailable. It will be retried on the next refresh."
            } finally {
                // The key is cleared only if it is still this job's own. A newer fetch may already
                // have set requestedMedia to another key.
                if (device.requestedMedia == snapshot.mediaKey) device.requestedMedia = ""
            }
        }
    }

    /**
     * While `busy` is set, refresh is skipped, so a snapshot cannot land mid-send. The generation
     * is captured to ignore results after a reconnect.
     */
    fun send(device: DeviceState, action: String, fields: Map<String, String> = emptyMap()) {
        if (!device.canSend(action)) return
        device.busy = true; val generation = device.generation
        viewModelScope.launch {
            try {
                // A fresh snapshot is fetched so PlaylistModes can refuse actions the device
                // cannot currently perform. Its message becomes the notice.
                val snapshot = device.api.snapshot(device.saved)
                if (device.disposed || device.generation != generation) return@launch
                PlaylistModes.unavailable(action, fields, snapshot)?.let {
                    throw IllegalStateException(it)
                }
                // If the action call itself fails, the request may or may not have arrived. The
                // device is marked offline and the user is told to check rather than resend.
                val response = try {
                    device.api.action(action, fields)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    device.online = false
                    throw IllegalStateException("Delivery uncertain. Check your Zoetrope before trying again.", error)
                }
                if (device.disposed || device.generation != generation) return@launch
                device.notice = response.optString("message", "Request accepted. Check your Zoetrope.")
                if (action == "ask_zoe" && response.optBoolean("ok")) {
                    val requestId = response.optString("request_id")
                    // Only a 32-character lowercase hex id is tracked. Anything else leaves askId
                    // null, so refresh does not poll.
                    device.askId = requestId.takeIf { it.matches(Regex("[0-9a-f]{32}")) }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                device.notice = readable(error)
            } finally { device.busy = false }
            // Refresh to pick up the resulting state.
            if (!device.disposed && device.generation == generation) refresh(device)
        }
    }

    /**
     * Network-level failures get one fixed hint. Any other error shows its own message, or a
     * generic one when the message is null.
     */
    private fun readable(error: Exception): String = when (error) {
        is UnknownHostException, is ConnectException, is SocketTimeoutException ->
            "Zoetrope unreachable. Join its Wi-Fi network, or enable Tailscale and use the frame's Tailscale IP."
        else -> error.message ?: "Connection failed. Check your Zoetrope and connection settings."
    }

    /**
     * Shuts down the controllers and discovery, then marks every device disposed so any coroutine
     * still running drops its results.
     */
    override fun onCleared() {
        photos.values.forEach { it.close() }
        collectionStore?.close()
        admins.values.forEach { it.lock() }
        stopDiscovery()
        devices.forEach { it.disposed = true; it.api.close(); it.mediaJob?.cancel() }
    }
}
