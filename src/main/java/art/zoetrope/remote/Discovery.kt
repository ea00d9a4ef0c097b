/*
 * Finds zoetrope services on the local network with NsdManager and reports each resolved address
 * through found(key, location). Discovery callbacks are posted to the main looper and fed into a
 * DiscoverySchedule, which hands out one resolve attempt at a time. resolveNext starts that
 * attempt, and the resolve callbacks report its outcome back so the schedule can set when the
 * entry is due again. A once-a-second tick keeps retries and timeouts moving. start, stop and
 * refresh share the active flag and the current listener, so callbacks from a stopped session are
 * ignored.
 */
package art.zoetrope.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

class Discovery(
    context: Context,
    private val found: (String, String) -> Unit,
    private val error: (String) -> Unit
) {
    private val manager = context.getSystemService(NsdManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val schedule = DiscoverySchedule<NsdServiceInfo>()
    private var listener: NsdManager.DiscoveryListener? = null
    /**
     * Holds only the most recent resolve listener; on API 34 and later it is cancelled before a
     * new resolve starts and on stop.
     */
    private var resolver: NsdManager.ResolveListener? = null
    private var active = false

    // Polls the schedule once a second so due and timed-out resolves are picked up.
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting once inactive is what ends the polling loop.
            if (!active) return
            resolveNext()
            handler.postDelayed(this, 1_000L)
        }
    }

    fun start() {
        if (active) return
        active = true
        schedule.clear()
        val callback = object : NsdManager.DiscoveryListener {
            // A listener left over from an earlier session fails this check after refresh replaces
            // it, so its late callbacks do nothing.
            private fun current() = active && listener === this

            override fun onStartDiscoveryFailed(type: String, code: Int) {
                handler.post {
                    if (current()) {
                        error("Nearby discovery interrupted. Retrying…")
                        // Retries with a full restart after 5 s, but only if this session is still
                        // the live one by then.
                        handler.postDelayed({ if (current()) refresh() }, 5_000L)
                    }
                }
            }

            override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
            override fun onDiscoveryStarted(type: String) {
                handler.post {
                    if (current()) error("")
                }
            }

            override fun onDiscoveryStopped(type: String) = Unit

            override fun onServiceFound(info: NsdServiceInfo) {
                handler.post {
                    if (current()) {
                        // A repeat sighting of the same key only updates the stored info and keeps
                        // its pending due time.
                        schedule.found(key(info), info, SystemClock.elapsedRealtime())
                        resolveNext()
                    }
                }
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                handler.post {
                    if (current()) schedule.lost(key(info))
                }
            }
        }
        listener = callback
        handler.post(tick)
        try {
            @Suppress("DEPRECATION")
            manager.discoverServices(ServiceType, NsdManager.PROTOCOL_DNS_SD, callback)
        } catch (_: Exception) {
            error("Nearby discovery unavailable. Check local network access, then refresh.")
            stop()
        }
    }

    /**
     * For example, a service named Frame of type _zoetrope._tcp. gets the key
     * Frame|_zoetrope._tcp., so the same name under another type is tracked separately.
     */
    private fun key(info: NsdServiceInfo) = "${info.serviceName}|${info.serviceType}"

    fun refresh() {
        stop()
        // The delayed start is posted after stop has emptied the handler queue, so this start
        // survives that clearing.
        handler.postDelayed({ start() }, 500L)
    }

    private fun resolveNext() {
        if (!active) return
        // Gets null while another attempt is still inside its timeout or when nothing is due; the
        // tick calls again a second later.
        val attempt = schedule.next(SystemClock.elapsedRealtime()) ?: return
        resolver?.let {
            // stopServiceResolution exists only from API 34, so on older versions the previous
            // resolve is not cancelled.
            if (Build.VERSION.SDK_INT >= 34)
                @Suppress("DEPRECATION") runCatching { manager.stopServiceResolution(it) }
        }
        val callback = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                handler.post {
                    // False means this attempt already timed out, or its entry was lost or
                    // replaced, so a late callback changes nothing.
                    if (!schedule.complete(attempt.ticket, SystemClock.elapsedRealtime(), false)) return@post
                    if (resolver === this) resolver = null
                    Log.d("ZoetropeDiscovery", "Resolve failed ($code); retry scheduled: ${attempt.key}")
                    resolveNext()
                }
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                handler.post {
                    val addresses = if (Build.VERSION.SDK_INT >= 34) info.hostAddresses else listOfNotNull(info.host)
                    // Only port 80 yields locations. Each address is normalized by HostPolicy and
                    // dropped if that throws, and an empty list counts as a failed resolve, so the
                    // entry is retried with backoff.
                    val locations = if (info.port == 80) addresses.mapNotNull {
                        @Suppress("TooGenericExceptionCaught")
                        try {
                            HostPolicy.normalize(it.hostAddress.orEmpty())
                        } catch (_: Throwable) {
                            null
                        }
                    }.distinct() else emptyList()
                    if (!schedule.complete(attempt.ticket, SystemClock.elapsedRealtime(), locations.isNotEmpty())) return@post
                    if (resolver === this) resolver = null
                    if (active) locations.forEach {
                        Log.d("ZoetropeDiscovery", "Resolved ${attempt.key} at $it")
                        found(attempt.key, it)
                    }
                    resolveNext()
                }
            }
        }
        resolver = callback
        try {
            @Suppress("DEPRECATION")
            manager.resolveService(attempt.value, callback)
        } catch (_: Exception) {
            resolver = null
            // Recording a failure gives the entry a retry time; the tick picks it up later.
            schedule.complete(attempt.ticket, SystemClock.elapsedRealtime(), false)
        }
    }

    fun stop() {
        // Clearing active and then listener makes every callback still queued from this session
        // fail its current() check.
        active = false
        schedule.clear()
        handler.removeCallbacksAndMessages(null)
        resolver?.let {
            if (Build.VERSION.SDK_INT >= 34)
                @Suppress("DEPRECATION") runCatching { manager.stopServiceResolution(it) }
        }
        resolver = null
        listener?.let {
            listener = null
            runCatching { manager.stopServiceDiscovery(it) }
        }
    }

    companion object {
        const val ServiceType = "_zoetrope._tcp."
    }
}
