/*
 * Per-device state for a single device or a group. The mutableStateOf fields and the state lists
 * are Compose state, so the UI recomposes when they change. The plain vars, such as generation,
 * refreshing and mediaJob, are bookkeeping that Compose does not observe.
 */
package art.zoetrope.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.Job

class DeviceState(saved: SavedDevice, var api: RemoteApi) {
    var saved by mutableStateOf(saved)
    var snapshot by mutableStateOf<Snapshot?>(null)
    var online by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var mediaError by mutableStateOf<String?>(null)
    var mediaFile by mutableStateOf<File?>(null)
    var mediaVersion by mutableStateOf("")
    var askId: String? = null
    var refreshing = false
    var mediaJob: Job? = null
    var disposed = false
    var generation = 0
    var requestedMedia = ""
    val drafts = mutableMapOf<String, String>()
    var isGroup = false
    val members = mutableStateListOf<DeviceState>()
    val batchResults = mutableStateListOf<GroupResult>()
    var batchToken = ""

    /**
     * Falls back to the saved name when there is no snapshot or the snapshot's name is blank.
     */
    val name get() = snapshot?.name?.takeIf { it.isNotBlank() } ?: saved.name

    fun canSend(action: String): Boolean {
        // A group can send when it is itself not busy and not disposed, and at least one member is
        // online, idle, not disposed and has a snapshot. That member's snapshot must also pass
        // GroupPolicy.available under the group's saved profile. A member without a snapshot never
        // counts.
        if (isGroup) return !busy && !disposed && members.any { member ->
            member.online && !member.busy && !member.disposed && member.snapshot?.let { snapshot ->
                GroupPolicy.available(action, snapshot, saved.profile) == null
            } == true
        }
        // A null snapshot gives an empty action set, so nothing can be sent. While the device is
        // sleeping, only ask_zoe and sleep_wake are allowed.
        return online && !busy && !disposed && action in (snapshot?.actions ?: emptySet()) &&
            (snapshot?.sleeping != true || action in setOf("ask_zoe", "sleep_wake"))
    }
}
