package art.zoetrope.remote

import java.net.InetAddress
import java.util.Locale

/**
 * Accepts only hosts on the local network: `.local` hostnames, or addresses in
 * the private, link-local or Tailscale CGNAT ranges (and IPv6 unique local or
 * link-local addresses).
 */
object HostPolicy {
  /**
   * Returns the canonical form of a host (`.local` name, dotted IPv4 or compressed IPv6), or
   * throws IllegalArgumentException with a user-facing message.
   */
  fun normalize(input: String): String {
    val value = input.trim().lowercase(Locale.ROOT).removeSurrounding("[", "]")
    require(value.isNotEmpty()) { "Enter a local hostname or IP address." }
    if (value.contains(':')) {
      // Only hex digits and colons pass, so a scope suffix, port or embedded dotted quad is
      // refused before parsing.
      require(value.matches(Regex("[0-9a-f:]+"))) { "Enter an IPv6 address without a port or scope." }
      val address = InetAddress.getByName(value)
      // Java returns a 4-byte address for IPv4-mapped literals, so the size check rejects them.
      require(address.address.size == 16 && allowed(address)) { "Use a private IPv6 address." }
      return address.hostAddress
    }
    if (value.matches(Regex("[0-9.]+"))) {
      val octets = value.split('.').map { it.toIntOrNull() }
      require(octets.size == 4 && octets.all { it != null && it in 0..255 }) { "Enter a complete local IP address." }
      val literal = octets.joinToString(".")
      require(allowed(InetAddress.getByName(literal))) { "Use a local or Tailscale IP address." }
      return literal
    }
    // "pi", "pi.local" and "pi.local." all normalize to "pi.local"; other dots fail the
    // single-label check.
    val host = value.removeSuffix(".").removeSuffix(".local")
    require(host.matches(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) && host.any { it in 'a'..'z' }) {
      "Enter a local hostname without http://, a path or a port."
    }
    return "$host.local"
  }

  fun allowed(address: InetAddress): Boolean {
    val bytes = address.address.map { it.toInt() and 0xFF }
    return when (bytes.size) {
      4 -> bytes[0] == 10 ||
        (bytes[0] == 172 && bytes[1] in 16..31) ||
        (bytes[0] == 192 && bytes[1] == 168) ||
        (bytes[0] == 169 && bytes[1] == 254) ||
        (bytes[0] == 100 && bytes[1] in 64..127)
      // fc00::/7 unique local, or fe80::/10 link-local.
      16 -> (bytes[0] and 0xFE) == 0xFC ||
        (bytes[0] == 0xFE && (bytes[1] and 0xC0) == 0x80)
      else -> false
    }
  }
}
