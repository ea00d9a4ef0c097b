package art.zoetrope.remote

import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class RemoteApi internal constructor(
    private val base: HttpUrl,
    private val token: String,
    private val http: OkHttpClient
) {
    /**
     * Identity marker stamped into each PhotoConfig from photoConfig(). Uploads compare it by
     * reference (===), so a config from another RemoteApi instance is rejected even if its
     * contents match.
     */
    private val photoSession = Any()

    /**
     * Builds the base URL from the normalized host and a fresh client whose default DNS filter
     * applies HostPolicy.
     */
    constructor(host: String, token: String) : this(base(host), token, client())

    private fun request(path: String, auth: Boolean = true): Request.Builder {
        // The base path ends in "v1/", so a relative path such as "identity" resolves to
        // .../api/mobile/v1/identity.
        val builder = Request.Builder()
            .url(base.resolve(path)!!)
            .header("Connection", "close")
            .header("X-Zoetrope-Client", "ios-v1")
            .header("User-Agent", "Zoetrope-Android/0.1.0")
        // The token header is left out when auth is false (identity uses this) or when the token
        // is empty.
        if (auth && token.isNotEmpty()) builder.header("X-Zoetrope-Token", token)
        return builder
    }

    /**
     * execute() blocks, so it runs on Dispatchers.IO. videoUpload changes only how 400 and 413
     * responses are reported.
     */
    private suspend fun json(request: Request, videoUpload: Boolean = false): JSONObject = withContext(Dispatchers.IO) {
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // For a video, 400 or 413 becomes VideoUploadRejected instead of a plain
                // IOException.
                if (videoUpload && response.code in setOf(400, 413)) {
                    throw VideoUploadRejected(
                        "Video rejected by the Zoetrope. Use a playable, square MP4 with square pixels, smaller than 50 MB."
                    )
                }
                throw IOException(
                    when (response.code) {
                        401 -> "This Zoetrope needs a different token. Open Connection settings."
                        // A 404 is read as the frame lacking this API version rather than as a
                        // missing resource.
                        404 -> "The Zoetrope needs a compatible mobile Remote update."
                        in 300..399 -> "The Zoetrope returned a redirect. Connection refused."
                        else -> "The Zoetrope returned an error (${response.code})."
                    }
                )
            }
            // A null body throws IOException. A body that is not a JSON object makes the
            // JSONObject constructor throw.
            JSONObject(response.body?.string() ?: throw IOException("Empty response."))
        }
    }

    suspend fun identity(): JSONObject {
        val result = json(request("identity", auth = false).build())
        // All three must hold: product "zoetrope", api_version 1, and profile "zoe" or "ink".
        // Otherwise require throws IllegalArgumentException.
        require(
            result.optString("product") == "zoetrope" &&
                result.optInt("api_version") == 1 &&
                result.optString("profile") in setOf("zoe", "ink")
        ) { "This address is not a compatible Zoetrope." }
        return result
    }

    suspend fun snapshot(saved: SavedDevice): Snapshot {
        val snapshot = Snapshot(json(request("snapshot").build()))
        // The parsed snapshot is checked against the saved device before it is returned.
        snapshot.validate(saved)
        return snapshot
    }

    suspend fun action(name: String, fields: Map<String, String>): JSONObject {
        // The limit counts UTF-8 bytes, not characters. For example, 30000 "é" characters are
        // 60000 bytes and pass, while 40000 are 80000 bytes and fail. An absent prompt_text counts
        // as zero bytes.
        require((fields["prompt_text"] ?: "").toByteArray(Charsets.UTF_8).size <= 65535) {
            "Shorten this request before sending."
        }
        val body = FormBody.Builder().add("remote_action", name)
        fields.forEach { (key, value) -> body.add(key, value) }
        // A POST is never automatically replayed after its byte stream can have reached the frame.
        return json(request("action").tag(AtomicBoolean::class.java, AtomicBoolean(false)).post(body.build()).build())
    }

    suspend fun askStatus(id: String): JSONObject {
        // Exactly 32 lowercase hex characters, so the id fills a single path segment.
        require(id.matches(Regex("[0-9a-f]{32}"))) { "Invalid request identifier." }
        return json(request("requests/$id").build())
    }

    /**
     * Passing photoSession stamps the config so later uploads can prove it came from this
     * instance.
     */
    suspend fun photoConfig(): PhotoConfig = PhotoConfig.parse(json(request("upload/config").build()), photoSession)

    suspend fun uploadPhoto(
        jpeg: ByteArray,
        name: String,
        people: Boolean,
        config: PhotoConfig,
        id: String
    ): PhotoJob {
        // All of these checks throw before any network traffic.
        require(config.owner === photoSession) { "The photo session belongs to another frame. Choose the photo again." }
        // Accepts 1 through config.maxBytes bytes. An empty array is rejected.
        require(jpeg.isNotEmpty() && jpeg.size <= config.maxBytes) { "The photo exceeds this frame's upload limit." }
        require(PhotoRules.validName(name)) { "Enter an image or person name of 1 to 120 characters." }
        // The normalized id is both sent in the form and used to parse the reply.
        val uploadID = PhotoJob.normalizedID(id)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name.trim())
            .addFormDataPart("people", if (people) "on" else "off")
            .addFormDataPart("upload_id", uploadID)
            .addFormDataPart("photo", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // The CSRF value comes from the config. The fresh AtomicBoolean tag lets the interceptor
        // pass this POST only once.
        val request = request("upload")
            .header("X-Upload-CSRF", config.csrf)
            .tag(AtomicBoolean::class.java, AtomicBoolean(false))
            .post(body)
            .build()
        return PhotoJob.parse(json(request), uploadID)
    }

    /**
     * The path uses the normalized id, but parsing receives the id as given.
     */
    suspend fun photoStatus(id: String): PhotoJob =
        PhotoJob.parse(json(request("upload/${PhotoJob.normalizedID(id)}").build()), id)

    internal suspend fun uploadVideo(
        file: File,
        name: String,
        config: PhotoConfig,
        id: String
    ): PhotoJob {
        require(config.owner === photoSession) {
            "The upload session belongs to another frame. Choose the video again."
        }
        // A null videoMaxBytes means the frame reports no video support, so the call ends with
        // IllegalArgumentException.
        val maxBytes = requireNotNull(config.videoMaxBytes) {
            "Video upload requires an updated LCD Zoetrope."
        }
        // File.length() returns 0 for a missing file, so VideoRules alone decides that case.
        VideoRules.validateSize(file.length(), maxBytes)
        require(PhotoRules.validName(name)) { "Enter a video name of 1 to 120 characters." }
        val uploadID = PhotoJob.normalizedID(id)
        // The file is streamed from disk by asRequestBody, not loaded into memory. Unlike photos,
        // there is no "people" part.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name.trim())
            .addFormDataPart("upload_id", uploadID)
            .addFormDataPart("video", "video.mp4", file.asRequestBody("video/mp4".toMediaType()))
            .build()
        val request = request("upload")
            .header("X-Upload-CSRF", config.csrf)
            .tag(AtomicBoolean::class.java, AtomicBoolean(false))
            .post(body)
            .build()
        return PhotoJob.parse(json(request, videoUpload = true), uploadID)
    }

    private fun adminSegment(value: String): String {
        // Allows 1 to 80 letters, digits, underscores or hyphens, so no value can add a slash or
        // other path characters.
        require(value.matches(Regex("[a-zA-Z0-9_-]{1,80}"))) { "Invalid settings identifier." }
        return value
    }

    /**
     * Login sends no session header and posts the password as JSON.
     */
    suspend fun adminLogin(password: String): JSONObject =
        admin("session", body = JSONObject().put("password", password))

    suspend fun adminPage(page: String, session: String): JSONObject =
        admin("pages/${adminSegment(page)}", session)

    suspend fun adminSubmit(page: String, card: String, session: String, body: JSONObject): JSONObject =
        admin("pages/${adminSegment(page)}/cards/${adminSegment(card)}", session, body)

    suspend fun adminOperation(id: String, session: String): JSONObject {
        // Exactly 32 lowercase hex characters, like the request ids in askStatus.
        require(id.matches(Regex("[a-f0-9]{32}"))) { "Invalid operation identifier." }
        return admin("operations/$id", session)
    }

    /**
     * Unlike json(), this reads the body even on failure, so the frame's code, error text and
     * field_errors can reach AdminFailure.
     */
    private suspend fun admin(path: String, session: String = "", body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = request("admin/$path")
            if (session.isNotEmpty()) builder.header("X-Zoetrope-Admin", session)
            // Only calls with a body become tagged POSTs. The others stay GETs.
            body?.let {
                builder.tag(AtomicBoolean::class.java, AtomicBoolean(false))
                    .post(it.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            http.newCall(builder.build()).execute().use { response ->
                val payload = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                if (!response.isSuccessful) {
                    throw AdminFailure(
                        response.code,
                        payload.optString("code"),
                        when {
                            // A 404 on an operations/ path falls through to the payload's own
                            // error message. Any other 404 means the admin API is absent.
                            response.code == 404 && !path.startsWith("operations/") ->
                                "This Zoetrope needs the Advanced Settings software update."
                            // A 401 with code admin_auth_required is a session problem and uses
                            // the payload text. Any other 401 is blamed on the Remote token.
                            response.code == 401 &&
                                payload.optString("code") != "admin_auth_required" ->
                                "The Remote token changed. Close Advanced Settings and update Connection settings."
                            else -> payload.optString(
                                "error",
                                "Administration request failed (${response.code})."
                            )
                        },
                        payload.optJSONObject("field_errors")
                    )
                }
                // A successful reply must carry "id" or "token". For example, a login reply would
                // hold a token and a page reply an id.
                if (!payload.has("id") && !payload.has("token")) {
                    throw IOException("Invalid administration response. Check the frame before trying again.")
                }
                payload
            }
        }

    suspend fun media(basename: String, destination: File): Unit = withContext(Dispatchers.IO) {
        // HttpUrl encodes basename as a query value.
        val url = base.resolve("media")!!.newBuilder().addQueryParameter("basename", basename).build()
        try {
            // request("media") supplies the headers, and .url() replaces its URL with the one
            // carrying the query.
            http.newCall(request("media").url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Preview unavailable (${response.code}).")
                val body = response.body ?: throw IOException("Empty preview.")
                // contentLength() is -1 when unknown, which passes here. The loop below enforces
                // the 104857600-byte (100 MiB) cap on the bytes actually read.
                require(body.contentLength() <= 104857600L) { "Preview is too large." }
                body.byteStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The check runs before write, so the file never holds more than the
                            // cap.
                            require(total <= 104857600L) { "Preview is too large." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure, including the size checks and coroutine cancellation, removes the
            // partial file before rethrowing.
            destination.delete()
            throw error
        }
    }

    fun close() {
        // Cancels queued and running calls first, then drops pooled connections.
        http.dispatcher.cancelAll()
        http.connectionPool.evictAll()
    }

    companion object {
        /**
         * Plain http with a trailing-slash prefix, which request() relies on when resolving
         * relative paths.
         */
        private fun base(host: String): HttpUrl =
            HttpUrl.Builder()
                .scheme("http")
                .host(HostPolicy.normalize(host))
                .addPathSegments("api/mobile/v1/")
                .build()

        /**
         * Tests can inject a resolver. By default, only addresses HostPolicy allows are kept.
         */
        internal fun client(
            dns: Dns = Dns { hostname ->
                // Only addresses allowed by the host policy are kept from the system resolver's answer.
                Dns.SYSTEM.lookup(hostname).filter(HostPolicy::allowed).ifEmpty {
                    // If no allowed address remains, the lookup fails here.
                    throw UnknownHostException("This hostname does not resolve to a private address.")
                }
            }
        ): OkHttpClient =
            OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(dns)
                .cookieJar(FrameCookies())
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .addNetworkInterceptor { chain ->
                    val request = chain.request()
                    // getAndSet returns the previous value. The first pass of a tagged POST sees
                    // false and proceeds, while any later pass of the same Request sees true and
                    // throws. Untagged requests are never blocked.
                    if (request.method == "POST" &&
                        request.tag(AtomicBoolean::class.java)?.getAndSet(true) == true
                    ) {
                        // A tagged POST may be sent only once.
                        throw IOException("Automatic command replay refused.")
                    }
                    // Requests that pass continue unchanged.
                    chain.proceed(request)
                }
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(90, TimeUnit.SECONDS)
                .build()
    }
}
