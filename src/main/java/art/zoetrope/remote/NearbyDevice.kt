package art.zoetrope.remote

import java.util.Locale

data class NearbyDevice(
  val service: String,
  val host: String,
  val name: String,
  val hosts: Set<String> = setOf(host),
  val services: Set<String> = setOf(service),
  val serial: String = "",
  val profile: String = "",
) {
  fun matches(saved: SavedDevice): Boolean = when {
    // Two known, differing profiles never match, whatever else agrees.
    profile.isNotBlank() && saved.profile.isNotBlank() && profile != saved.profile -> false
    serial.isNotBlank() && saved.serial.isNotBlank() -> serial == saved.serial && profile == saved.profile
    // No serial to compare: a known host matches, otherwise a shared discovery service.
    saved.host !in hosts -> services.any { it in saved.discoveryServices }
    else -> true
  }

  private fun sameFrame(other: NearbyDevice): Boolean = when {
    serial.isNotBlank() && other.serial.isNotBlank() -> serial == other.serial && profile == other.profile
    hosts.any { it in other.hosts } -> true
    services.any { it in other.services } -> true
    else -> serial.isNotBlank() && serial == other.serial && profile == other.profile
  }

  companion object {
    /**
     * Folds incoming and every entry it links to into one, keeping the first linked entry's service
     * and host, incoming's name, and the first known serial.
     */
    fun reconcile(current: List<NearbyDevice>, incoming: NearbyDevice): List<NearbyDevice> {
      val linked = current.filter { it.sameFrame(incoming) }
      val primary = linked.firstOrNull() ?: incoming
      val identity = (listOf(incoming) + linked).firstOrNull { it.serial.isNotBlank() }
      val merged = primary.copy(
        name = incoming.name,
        hosts = linked.flatMap { it.hosts }.toSet() + incoming.hosts,
        services = linked.flatMap { it.services }.toSet() + incoming.services,
        serial = identity?.serial.orEmpty(),
        profile = identity?.profile ?: incoming.profile,
      )
      // Sorted case-insensitively by name.
      return (current - linked.toSet() + merged).sortedBy { it.name.lowercase(Locale.ROOT) }
    }
  }
}
