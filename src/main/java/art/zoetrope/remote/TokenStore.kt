package art.zoetrope.remote

import android.content.Context
import org.json.JSONObject

/**
 * Remote tokens per host, kept in this app's private preferences on this device. A host saved
 * with the default token reads back the bundled default.
 */
internal class TokenStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("tokens", Context.MODE_PRIVATE)

    /**
     * An unknown host has no token. Throws JSONException when the stored entry cannot be read.
     */
    fun read(host: String): String {
        val saved = JSONObject(prefs.getString(host, null) ?: return "")
        return if (saved.getBoolean("default")) defaultToken() else saved.getString("token")
    }

    /**
     * A null token stands for the bundled default token.
     */
    fun save(host: String, token: String?) {
        prefs.edit().putString(host, JSONObject().put("default", token == null).put("token", token.orEmpty()).toString()).apply()
    }

    fun remove(host: String) {
        prefs.edit().remove(host).apply()
    }

    /**
     * A missing file or token key yields "".
     */
    private fun defaultToken(): String = runCatching {
        context.assets.open("default_connection.json").bufferedReader().use { JSONObject(it.readText()).getString("token") }
    }.getOrDefault("")
}
