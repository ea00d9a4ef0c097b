package art.zoetrope.remote

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps up to 16 unexpired cookies per host; an incoming cookie replaces a
 * stored one with the same name, domain and path.
 */
internal class FrameCookies : CookieJar {
    /**
     * Keyed by request host, not cookie domain.
     */
    private val cookies = mutableMapOf<String, List<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        val replaced = incoming.map { Triple(it.name, it.domain, it.path) }.toSet()
        val retained = cookies[url.host].orEmpty()
            .filterNot { Triple(it.name, it.domain, it.path) in replaced }
        // Incoming cookies come last, so when more than 16 remain the oldest stored ones are
        // dropped first.
        cookies[url.host] = (retained + incoming)
            .filter { it.expiresAt > System.currentTimeMillis() }
            .takeLast(16)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies[url.host].orEmpty()
            .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
}
