/*
 * Pairs a saved group definition with a synthetic DeviceState standing in for the whole group.
 */
package art.zoetrope.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GroupState(definition: SavedGroup) {
    var saved by mutableStateOf(definition)
    /**
     * The host "group-<id>.local" keeps the group apart from real devices, and isGroup marks it.
     */
    val device = DeviceState(SavedDevice("group-${definition.id}.local", definition.name, profile = definition.profile), RemoteApi("group-${definition.id}.local", "")).also { it.isGroup = true }
}
