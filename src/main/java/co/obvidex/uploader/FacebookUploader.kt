/*
 * Uploads a video file to a Facebook Page through the Graph API's resumable upload, after getting
 * a Facebook user token through a browser OAuth flow on a loopback callback. authorize() must
 * succeed before listPages() or upload() do any work: it needs the app client id, a client secret
 * from config or the backend, and an unexpired token cached here or obtained by exchanging an
 * authorization code for a long-lived token. upload() then runs the start, transfer and finish
 * phases in order against one upload session, using the Page access token and Page id from config
 * and the request. A final Graph call sets title and description. Token, expiry and client secret
 * live in mutable fields shared by these calls, and new tokens are written back into config.
 */
package co.obvidex.uploader

import java.awt.Desktop
import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds per-instance mutable token and secret state, so one instance serves one account; calls
 * that change that state (authorize, refreshStoredAccessToken) update both the fields and config.
 */
class FacebookUploader(private val config: AppConfig) : PlatformUploader {
    override val platform = UploadPlatform.Facebook

    /**
     * One shared client serves every Graph, OAuth and backend request. It follows normal redirects
     * and uses HTTP/1.1.
     */
    private val client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .build()

    /**
     * Seeded from config and replaced by exchangeAccessToken. It is the user token used for
     * /me/accounts, not the Page token used for uploads.
     */
    private var accessToken = config.facebookAccessToken
    /**
     * A missing or non-numeric stored expiry becomes 0, which fails the cache check in authorize()
     * and forces a new authorization.
     */
    private var expiresAtEpochSeconds = config.facebookTokenExpires.toLongOrNull() ?: 0L
    /**
     * Stays blank until loadClientSecret finds a value. A blank value is not cached, so every
     * later call tries the lookup again.
     */
    private var clientSecret = ""
    /**
     * Holds the last lookup failure so facebookClientSecretErrorMessage can report it instead of
     * the generic hint.
     */
    private var clientSecretLoadError = ""

    override suspend fun isAuthorized(): Boolean = withContext(Dispatchers.IO) {
        // Checks that the settings are present and that a client secret can be loaded, which may
        // make a backend request. It does not check whether the user token has expired.
        config.facebookClientId.isNotBlank() &&
            loadClientSecret().isNotBlank() &&
            config.facebookPageId.isNotBlank() &&
            config.facebookPageAccessToken.isNotBlank()
    }

    override suspend fun authorize(): AuthResult = withContext(Dispatchers.IO) {
        if (config.facebookClientId.isBlank()) {
            return@withContext AuthResult(false, "Add facebook.clientId in accounts.properties")
        }
        if (loadClientSecret().isBlank()) {
            return@withContext AuthResult(false, facebookClientSecretErrorMessage())
        }

        // Reuse the cached token unless it expires within the next minute.
        if (accessToken.isNotBlank() && Instant.now().epochSecond < expiresAtEpochSeconds - 60) {
            return@withContext AuthResult(true, "Facebook token cached")
        }

        requestAuthorization()
    }

    /**
     * Exchanges the token stored in config, not the in-memory field, for a new long-lived token.
     * It gives up when the stored expiry is not current.
     */
    suspend fun refreshStoredAccessToken(): AuthResult = withContext(Dispatchers.IO) {
        if (config.facebookAccessToken.isBlank()) {
            return@withContext AuthResult(false, "No Facebook access token is available")
        }
        if (config.facebookClientId.isBlank()) {
            return@withContext AuthResult(false, "Add facebook.clientId in accounts.properties")
        }
        if (loadClientSecret().isBlank()) {
            return@withContext AuthResult(false, facebookClientSecretErrorMessage())
        }
        if (!isAccessTokenCurrent(config.facebookTokenExpires, 0L)) {
            return@withContext AuthResult(false, "Facebook token expired; reconnect Facebook")
        }

        exchangeAccessToken(config.facebookAccessToken, "Facebook token refreshed")
    }

    /**
     * Lists Pages with the user token after authorize(), which may open the browser. A non-2xx
     * reply becomes a failed Result with a shortened Graph error message.
     */
    suspend fun listPages(): Result<List<FacebookPage>> = withContext(Dispatchers.IO) {
        val auth = authorize()
        if (!auth.ok) return@withContext Result.failure(IllegalStateException(auth.message))
        val url = graphUrl(
            path = "/me/accounts",
            params = mapOf("fields" to "id,name,access_token"),
        )
        val pagesRequest = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Authorization", "Bearer $accessToken")
            .GET()
            .build()
        val pagesResponse = client.send(pagesRequest, HttpResponse.BodyHandlers.ofString())
        if (pagesResponse.statusCode() !in 200..299) {
            return@withContext Result.failure(
                IllegalStateException("Could not load Facebook Pages: HTTP ${pagesResponse.statusCode()} ${facebookErrorMessage(pagesResponse.body())}")
            )
        }
        Result.success(parseFacebookPages(pagesResponse.body()))
    }

    /**
     * Setup and finish failures return an unsuccessful UploadResult. HTTP errors in the start and
     * transfer phases throw IllegalStateException out of this method.
     */
    override suspend fun upload(
        request: UploadVideoRequest,
        control: UploadControl,
        progress: suspend (UploadProgress) -> Unit,
    ): UploadResult = withContext(Dispatchers.IO) {
        val auth = authorize()
        if (!auth.ok) return@withContext UploadResult(false, message = auth.message)

        val pageId = request.facebookPageId
        // The Page id comes from the request, but the Page token comes from config. Both must be
        // set before any Graph upload call is made.
        if (pageId.isBlank() || config.facebookPageAccessToken.isBlank()) {
            return@withContext UploadResult(false, message = "Choose a Facebook Page in Accounts before uploading")
        }

        progress(UploadProgress(platform, 0.02f, 0, 0, "Starting Facebook resumable session"))
        val session = startVideoUpload(pageId, request.videoFile.length())
            ?: return@withContext UploadResult(false, message = "Facebook did not return an upload session")

        // Transfer progress is clamped to 0.04..0.94, so it never overlaps the fixed 0.02 start or
        // the 0.96 and 1.0 finish steps. Example: 50 of 200 MB sent gives 0.25, and 0 sent shows
        // 0.04.
        uploadVideoChunks(pageId, session, request.videoFile, control) { sent, total ->
            progress(UploadProgress(platform, (sent.toFloat() / total).coerceIn(0.04f, 0.94f), sent, total, "Uploading to Facebook"))
        }

        progress(UploadProgress(platform, 0.96f, 0, 0, "Finishing Facebook upload"))
        // The 1.0 progress step is reported only when finish succeeds, and a metadata warning
        // still counts as success.
        finishVideoUpload(pageId, session.videoId, session.uploadSessionId, request).also {
            if (it.ok) progress(UploadProgress(platform, 1f, 0, 0, "Facebook upload complete"))
        }
    }

    private fun requestAuthorization(): AuthResult {
        // The listener starts before the browser opens, so the redirect cannot arrive before
        // anything is listening. The finally block stops it on every return or exception.
        val callback = LoopbackCallback.start("/oauth/facebook/callback", "Facebook connected", 53683)
        // A random state value ties the callback to this attempt. A callback carrying any other
        // state is rejected before its code is used.
        val state = UUID.randomUUID().toString()
        val redirectUri = "https://uploader.example/server33/oauth/facebook/callback"
        val authUrl = facebookAuthorizeUrl(redirectUri, state)
        try {
            // Returns true only when browsing is supported and browse() was called. Otherwise the
            // user gets the URL to open by hand.
            val opened = Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE).also { supported ->
                    if (supported) Desktop.getDesktop().browse(URI.create(authUrl))
                }
            if (!opened) {
                return AuthResult(false, "Open this URL in your browser: $authUrl")
            }
            // Waits up to five minutes for the query parameters of the redirect to the loopback
            // callback.
            val params = callback.awaitQuery(TimeUnit.MINUTES.toMillis(5))
            if (params["state"] != state) return AuthResult(false, "Facebook authorization state did not match")
            val error = params["error"]?.takeIf { it.isNotBlank() }
            if (error != null) return AuthResult(false, "Facebook authorization failed: $error")
            val code = params["code"].orEmpty()
            if (code.isBlank()) return AuthResult(false, "Facebook did not return an authorization code")
            // The redirect URI passed here must be the same one used in the authorize URL, because
            // the code exchange sends it again.
            return exchangeAuthorizationCode(code, redirectUri)
        } finally {
            callback.stop()
        }
    }

    /**
     * Builds the OAuth dialog URL with form-encoded parameters. The requested scopes cover listing
     * Pages and publishing video to them.
     */
    private fun facebookAuthorizeUrl(redirectUri: String, state: String): String {
        val params = formUrlEncoded(
            mapOf(
                "client_id" to config.facebookClientId,
                "redirect_uri" to redirectUri,
                "response_type" to "code",
                "scope" to "pages_show_list,pages_read_engagement,pages_manage_posts,publish_video,business_management",
                "state" to state,
            ),
        )
        return "https://www.facebook.com/v24.0/dialog/oauth?$params"
    }

    /**
     * First step of sign-in: trades the one-time code for a short-lived token, then hands it to
     * exchangeAccessToken to get the long-lived one.
     */
    private fun exchangeAuthorizationCode(code: String, redirectUri: String): AuthResult {
        val shortTokenUrl = graphUrl(
            path = "/oauth/access_token",
            params = mapOf(
                "client_id" to config.facebookClientId,
                "client_secret" to loadClientSecret(),
                "redirect_uri" to redirectUri,
                "code" to code,
            ),
        )
        val shortTokenResponse = client.send(
            HttpRequest.newBuilder().uri(URI.create(shortTokenUrl)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (shortTokenResponse.statusCode() !in 200..299) {
            return AuthResult(false, "Facebook auth failed: HTTP ${shortTokenResponse.statusCode()} ${facebookErrorMessage(shortTokenResponse.body())}")
        }
        val shortToken = extractJsonString(shortTokenResponse.body(), "access_token")
        if (shortToken.isBlank()) return AuthResult(false, "Facebook token response did not include access_token")
        return exchangeAccessToken(shortToken, "Connected")
    }

    /**
     * Uses the fb_exchange_token grant. On success it updates the in-memory token and expiry and
     * also persists both to config.
     */
    private fun exchangeAccessToken(token: String, successMessage: String): AuthResult {
        val longTokenUrl = graphUrl(
            path = "/oauth/access_token",
            params = mapOf(
                "grant_type" to "fb_exchange_token",
                "client_id" to config.facebookClientId,
                "client_secret" to loadClientSecret(),
                "fb_exchange_token" to token,
            ),
        )
        val longTokenResponse = client.send(
            HttpRequest.newBuilder().uri(URI.create(longTokenUrl)).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (longTokenResponse.statusCode() !in 200..299) {
            return AuthResult(false, "Facebook token extension failed: HTTP ${longTokenResponse.statusCode()} ${facebookErrorMessage(longTokenResponse.body())}")
        }
        val body = longTokenResponse.body()
        // When the reply has no access_token, the token that was sent in is kept. The blank check
        // below therefore fails only when both are blank.
        accessToken = extractJsonString(body, "access_token").ifBlank { token }
        if (accessToken.isBlank()) return AuthResult(false, "Facebook token response did not include access_token")
        // Example: if expires_in is missing and now is 1,000, the expiry becomes 1,000 + 5,184,000
        // = 5,185,000.
        val expiresIn = extractJsonLong(body, "expires_in") ?: 5_184_000L
        expiresAtEpochSeconds = Instant.now().epochSecond + expiresIn
        config.facebookAccessToken = accessToken
        config.facebookTokenExpires = expiresAtEpochSeconds.toString()
        return AuthResult(true, successMessage)
    }

    /**
     * Lookup order is the cached field, then the trimmed config value, then a GET to the backend
     * endpoint. Each failure records a message in clientSecretLoadError and returns "".
     */
    private fun loadClientSecret(): String {
        if (clientSecret.isNotBlank()) return clientSecret

        val configuredSecret = config.facebookClientSecret.trim().takeIf { it.isNotBlank() }
        if (configuredSecret != null) {
            clientSecret = configuredSecret
            clientSecretLoadError = ""
            return clientSecret
        }

        // Without a configured secret, ask the backend for it.
        val endpoint = config.obvidexBaseUrl.trimEnd('/') + "/oauth/apps/client/facebook/secret"
        val response = try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Accept", "application/json")
                .GET()
                .build()
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (exception: Exception) {
            // Network errors are caught and turned into a blank result, so callers see a failed
            // AuthResult instead of an exception.
            clientSecretLoadError = "Could not load Facebook client secret from $endpoint: ${exception.message ?: exception::class.simpleName}"
            return ""
        }

        if (response.statusCode() !in 200..299) {
            clientSecretLoadError = "Could not load Facebook client secret from $endpoint: HTTP ${response.statusCode()} ${facebookErrorMessage(response.body())}"
            return ""
        }

        // The first non-blank of the keys clientSecret, facebookClientSecret and secret is used.
        clientSecret = extractJsonString(response.body(), "clientSecret")
            .ifBlank { extractJsonString(response.body(), "facebookClientSecret") }
            .ifBlank { extractJsonString(response.body(), "secret") }
        clientSecretLoadError = if (clientSecret.isBlank()) {
            "Could not load Facebook client secret from $endpoint: response did not include clientSecret"
        } else {
            ""
        }
        return clientSecret
    }

    private fun facebookClientSecretErrorMessage(): String {
        return clientSecretLoadError.ifBlank {
            "Add facebook.clientSecret in accounts.properties or configure ${config.obvidexBaseUrl.trimEnd('/')}/oauth/apps/client/facebook/secret"
        }
    }

    /**
     * Start phase: announces the file size. A non-2xx reply throws. A 2xx reply without both a
     * video id and a session id returns null, and the caller reports that as a failure.
     */
    private fun startVideoUpload(pageId: String, fileSize: Long): FacebookVideoSession? {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(graphVideoUrl("/$pageId/videos")))
            .header("Authorization", "Bearer ${config.facebookPageAccessToken}")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(
                HttpRequest.BodyPublishers.ofString(
                    formUrlEncoded(
                        mapOf(
                            "upload_phase" to "start",
                            "file_size" to fileSize.toString(),
                        ),
                    ),
                ),
            )
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            throw IllegalStateException("Facebook upload session failed: HTTP ${response.statusCode()} ${facebookErrorMessage(response.body())}")
        }
        val body = response.body()
        val videoId = extractJsonString(body, "video_id")
        val sessionId = extractJsonString(body, "upload_session_id")
        // A missing or non-numeric offset becomes 0. If the end offset is 0, the transfer loop
        // does not run.
        val start = extractJsonString(body, "start_offset").toLongOrNull() ?: 0L
        val end = extractJsonString(body, "end_offset").toLongOrNull() ?: 0L
        return if (videoId.isNotBlank() && sessionId.isNotBlank()) {
            FacebookVideoSession(videoId, sessionId, start, end)
        } else {
            null
        }
    }

    // Sends the byte ranges Facebook asks for until the returned start and end offsets meet.
    private suspend fun uploadVideoChunks(
        pageId: String,
        initialSession: FacebookVideoSession,
        file: File,
        control: UploadControl,
        onProgress: suspend (Long, Long) -> Unit,
    ) {
        // Offsets come from Facebook after every chunk, so the server, not this loop, decides each
        // next range.
        val total = file.length()
        var startOffset = initialSession.startOffset
        var endOffset = initialSession.endOffset

        RandomAccessFile(file, "r").use { input ->
            while (startOffset < endOffset) {
                // While paused, the callback lets progress be reported at the current offset.
                control.awaitIfPaused { onProgress(startOffset, total) }
                // Caps each chunk at 32 MiB. Example: range 0..100,000,000 sends 33,554,432 bytes
                // first.
                val length = (endOffset - startOffset).coerceAtMost(32L * 1024L * 1024L).toInt()
                val chunk = ByteArray(length)
                input.seek(startOffset)
                val read = input.read(chunk)
                // A read at or past end of file stops the loop instead of sending an empty chunk.
                if (read <= 0) break
                val multipart = MultipartBody()
                    .field("upload_phase", "transfer")
                    .field("upload_session_id", initialSession.uploadSessionId)
                    .field("start_offset", startOffset.toString())
                    .bytes("video_file_chunk", "chunk.bin", chunk.copyOf(read), "application/octet-stream")
                val response = client.send(
                    HttpRequest.newBuilder()
                        .uri(URI.create(graphVideoUrl("/$pageId/videos")))
                        .header("Authorization", "Bearer ${config.facebookPageAccessToken}")
                        .header("Content-Type", "multipart/form-data; boundary=${multipart.boundary}")
                        .POST(multipart.publisher { _, _ -> })
                        .build(),
                    HttpResponse.BodyHandlers.ofString(),
                )
                if (response.statusCode() !in 200..299) {
                    throw IllegalStateException("Facebook video chunk failed: HTTP ${response.statusCode()} ${facebookErrorMessage(response.body())}")
                }
                // If the reply has no start_offset, the loop advances by the bytes sent. If it has
                // no end_offset, the end is set equal to the start, which ends the loop.
                startOffset = extractJsonString(response.body(), "start_offset").toLongOrNull() ?: (startOffset + read)
                endOffset = extractJsonString(response.body(), "end_offset").toLongOrNull() ?: startOffset
                onProgress(startOffset.coerceAtMost(total), total)
            }
        }
    }

    /**
     * Finish phase: commits the session with title, description and the published flag. It sends
     * multipart when a thumbnail exists and a form-encoded body otherwise, with the same fields
     * both ways.
     */
    private fun finishVideoUpload(
        pageId: String,
        videoId: String,
        uploadSessionId: String,
        request: UploadVideoRequest,
    ): UploadResult {
        // Only Public visibility publishes. Every other visibility sends "false" and the result
        // message says unpublished.
        val published = (request.effectiveVisibility == Visibility.Public).toString()
        val fields = mapOf(
            "upload_phase" to "finish",
            "upload_session_id" to uploadSessionId,
            "title" to request.effectiveTitle,
            "description" to request.effectiveDescription,
            "published" to published,
        )
        val thumbnailFile = request.metadata.thumbnailFileOrNull()
        val multipart = thumbnailFile?.let {
            MultipartBody()
                .field("upload_phase", fields.getValue("upload_phase"))
                .field("upload_session_id", fields.getValue("upload_session_id"))
                .field("title", fields.getValue("title"))
                .field("description", fields.getValue("description"))
                .field("published", fields.getValue("published"))
                .file("thumb", it)
        }
        val builder = HttpRequest.newBuilder()
            .uri(URI.create(graphVideoUrl("/$pageId/videos")))
            .header("Authorization", "Bearer ${config.facebookPageAccessToken}")
        if (multipart != null) {
            builder.header("Content-Type", "multipart/form-data; boundary=${multipart.boundary}")
                .POST(multipart.publisher { _, _ -> })
        } else {
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formUrlEncoded(fields)))
        }
        val response = client.send(
            builder.build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        if (response.statusCode() !in 200..299) {
            return UploadResult(false, message = "Facebook publish failed: HTTP ${response.statusCode()} ${facebookErrorMessage(response.body())}")
        }
        // The id is taken from video_id, then id, then the session's video id.
        val uploadedVideoId = extractJsonString(response.body(), "video_id")
            .ifBlank { extractJsonString(response.body(), "id") }
            .ifBlank { videoId }
        if (uploadedVideoId.isNotBlank()) {
            // Metadata is also sent after finish. If that call fails, the result stays successful
            // with a warning message and the video URL.
            val metadataError = updateVideoMetadata(uploadedVideoId, request)
            if (metadataError != null) {
                return UploadResult(
                    true,
                    "https://www.facebook.com/$pageId/videos/$uploadedVideoId/",
                    "Uploaded to Facebook; metadata update warning: $metadataError",
                )
            }
        }
        return UploadResult(
            true,
            uploadedVideoId.takeIf { it.isNotBlank() }?.let { "https://www.facebook.com/$pageId/videos/$it/" }.orEmpty(),
            if (published == "true") "Uploaded to Facebook" else "Uploaded to Facebook as unpublished",
        )
    }

    // Returns null on success, otherwise a short description of the failure.
    private fun updateVideoMetadata(videoId: String, request: UploadVideoRequest): String? {
        // Blank title or description values are dropped, and when both are blank no request is
        // made.
        val params = mapOf(
            "title" to request.effectiveTitle,
            "description" to request.effectiveDescription,
        ).filterValues { it.isNotBlank() }
        if (params.isEmpty()) return null
        val response = client.send(
            HttpRequest.newBuilder()
                .uri(URI.create(graphUrl("/$videoId")))
                .header("Authorization", "Bearer ${config.facebookPageAccessToken}")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formUrlEncoded(params)))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        return if (response.statusCode() in 200..299) null else "HTTP ${response.statusCode()} ${facebookErrorMessage(response.body())}"
    }

    private fun graphUrl(path: String, params: Map<String, String> = emptyMap()): String {
        // The query is appended only when params are present. Example: graphUrl("/123") gives
        // "<graph base>/v24.0/123".
        val query = params.takeIf { it.isNotEmpty() }?.let { formUrlEncoded(it) }?.let { "?$it" }.orEmpty()
        return "${config.facebookGraphUrl}/v24.0$path$query"
    }

    private fun graphVideoUrl(path: String): String {
        // The upload phases go through this host, which is set separately from the regular Graph
        // host.
        return "${config.facebookGraphVideoUrl}/v24.0$path"
    }

    private fun facebookErrorMessage(body: String): String {
        val message = extractJsonString(body, "message")
        // Prefers the JSON message field and falls back to the raw body, cutting either to 220
        // characters so HTTP error strings stay short.
        return if (message.isNotBlank()) message.take(220) else body.take(220)
    }

    /**
     * Carries the ids and the first byte range returned by the start phase into the transfer and
     * finish phases.
     */
    private data class FacebookVideoSession(
        val videoId: String,
        val uploadSessionId: String,
        val startOffset: Long,
        val endOffset: Long,
    )
}
