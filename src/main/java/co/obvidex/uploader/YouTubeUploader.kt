/*
 * Uploads a video file to YouTube through an OAuth-authorized resumable session, then optionally
 * sets a custom thumbnail. authorize chooses between a still-valid cached token, a refresh-token
 * exchange, and an interactive browser flow with PKCE over a loopback callback. Every successful
 * token exchange goes through sendTokenRequest, which updates the in-memory accessToken and expiry
 * and writes them back into config. upload calls authorize itself before any API request, opens
 * the session with JSON metadata, and streams the file in 8 MiB PUT chunks that honour pause
 * control and report progress. All requests read the shared mutable accessToken.
 */
package co.obvidex.uploader

import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YouTubeUploader(private val config: AppConfig) : PlatformUploader {
    override val platform = UploadPlatform.YouTube
    private val client = HttpClient.newHttpClient()
    /**
     * Starts from the persisted token and is replaced by sendTokenRequest on every successful
     * exchange.
     */
    private var accessToken = config.youtubeAccessToken
    /**
     * A missing or unparseable stored expiry becomes 0, so the cached-token branch in authorize
     * fails and a refresh or browser flow runs instead.
     */
    private var expiresAtEpochSeconds = config.youtubeTokenExpires.toLongOrNull() ?: 0L

    /**
     * Checks only that a stored token string exists. It does not check expiry or the in-memory
     * accessToken, so true does not mean a request will be accepted.
     */
    override suspend fun isAuthorized(): Boolean {
        return config.youtubeRefreshToken.isNotBlank() || config.youtubeAccessToken.isNotBlank()
    }

    override suspend fun authorize(): AuthResult = withContext(Dispatchers.IO) {
        when {
            config.youtubeClientId.isBlank() -> AuthResult(false, "Add a YouTube OAuth client ID")
            config.youtubeClientSecret.isBlank() -> AuthResult(false, "Add the YouTube OAuth client secret from your Google Desktop client")
            // The 60-second margin treats a token that expires at 1000 as cached only while now is
            // below 940, so it is not used right before it lapses.
            accessToken.isNotBlank() && Instant.now().epochSecond < expiresAtEpochSeconds - 60 -> AuthResult(true, "YouTube token cached")
            config.youtubeRefreshToken.isNotBlank() -> {
                val refreshed = refreshAccessToken()
                // A failed refresh, such as a revoked refresh token, falls back to the interactive
                // browser flow.
                if (refreshed.ok) refreshed else requestAuthorization()
            }
            else -> requestAuthorization()
        }
    }

    /**
     * Unlike authorize, this never opens a browser or returns a cached token. It always attempts a
     * refresh and checks for a refresh token before the client credentials.
     */
    suspend fun refreshStoredAccessToken(): AuthResult = withContext(Dispatchers.IO) {
        when {
            config.youtubeRefreshToken.isBlank() -> AuthResult(false, "No YouTube refresh token is available")
            config.youtubeClientId.isBlank() -> AuthResult(false, "Add a YouTube OAuth client ID")
            config.youtubeClientSecret.isBlank() -> AuthResult(false, "Add the YouTube OAuth client secret from your Google Desktop client")
            else -> refreshAccessToken()
        }
    }

    override suspend fun upload(
        request: UploadVideoRequest,
        control: UploadControl,
        progress: suspend (UploadProgress) -> Unit,
    ): UploadResult = withContext(Dispatchers.IO) {
        // Running authorize first guarantees that accessToken holds the value used by the session,
        // chunk and thumbnail requests below.
        val auth = authorize()
        if (!auth.ok) return@withContext UploadResult(false, message = auth.message)
        val metadata = youtubeMetadataJson(request)
        progress(
            UploadProgress(
                platform = platform,
                percent = 0.03f,
                message = "Starting YouTube resumable session",
            ),
        )
        val initRequest = HttpRequest.newBuilder()
            .uri(URI.create("${config.youtubeApiBaseUrl}/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status"))
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json; charset=UTF-8")
            .header("X-Upload-Content-Type", Files.probeContentType(request.videoFile.toPath()) ?: "video/mp4")
            .header("X-Upload-Content-Length", request.videoFile.length().toString())
            .POST(HttpRequest.BodyPublishers.ofString(metadata))
            .build()
        val initResponse = client.send(initRequest, HttpResponse.BodyHandlers.ofString())
        // The resumable session URL arrives only in the Location header. A 2xx response without
        // that header is still reported as a session failure.
        val uploadUrl = initResponse.headers().firstValue("Location").orElse("")
        if (initResponse.statusCode() !in 200..299 || uploadUrl.isBlank()) {
            return@withContext UploadResult(
                false,
                message = "YouTube session failed: HTTP ${initResponse.statusCode()} ${initResponse.body().youtubeErrorMessage()}",
            )
        }
        // Progress is clamped to 0.05..0.98 so the bar stays between the start and completion
        // messages. For example, 4 MiB of 200 MiB is 0.02, which is shown as 0.05.
        val uploadResponse = uploadChunks(uploadUrl, request.videoFile, control) { sent, total ->
            progress(
                UploadProgress(
                    platform = platform,
                    percent = (sent.toFloat() / total).coerceIn(0.05f, 0.98f),
                    bytesSent = sent,
                    totalBytes = total,
                    message = "Uploading to YouTube",
                ),
            )
        }
        if (uploadResponse.statusCode() !in 200..299) {
            return@withContext UploadResult(
                false,
                message = "YouTube upload failed: HTTP ${uploadResponse.statusCode()} ${uploadResponse.body().take(220)}",
            )
        }
        // When the response has no id, this is blank, the returned videoUrl is empty and the
        // thumbnail step reports that it was skipped.
        val id = extractJsonString(uploadResponse.body(), "id")
        val thumbnailMessage = uploadYoutubeThumbnailIfPresent(id, request)
        progress(UploadProgress(platform, 1f, message = "YouTube upload complete"))
        // When a thumbnail was attempted, its outcome message replaces the default success text,
        // even if the thumbnail failed.
        UploadResult(true, videoUrl = if (id.isNotBlank()) "https://youtu.be/$id" else "", message = thumbnailMessage ?: "Uploaded to YouTube")
    }

    /**
     * Returns null only when the request has no thumbnail, so the caller keeps its default
     * message. Only IOException is caught; other exceptions from the send propagate out of upload.
     */
    private fun uploadYoutubeThumbnailIfPresent(videoId: String, request: UploadVideoRequest): String? {
        val thumbnail = request.metadata.thumbnailFileOrNull() ?: return null
        if (videoId.isBlank()) return "Uploaded to YouTube; thumbnail skipped because the video id was missing"
        val response = try {
            val thumbnailRequest = HttpRequest.newBuilder()
                .uri(URI.create("${config.youtubeApiBaseUrl}/upload/youtube/v3/thumbnails/set?videoId=${URLEncoder.encode(videoId, StandardCharsets.UTF_8)}"))
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", thumbnail.contentType())
                .POST(HttpRequest.BodyPublishers.ofFile(thumbnail.toPath()))
                .build()
            client.send(thumbnailRequest, HttpResponse.BodyHandlers.ofString())
        } catch (error: IOException) {
            return "Uploaded to YouTube; thumbnail update failed: ${error.message ?: error::class.simpleName}"
        }
        // A thumbnail failure never makes the upload itself fail; it only changes the message.
        return if (response.statusCode() in 200..299) {
            "Uploaded to YouTube with custom thumbnail"
        } else {
            "Uploaded to YouTube; thumbnail update failed: HTTP ${response.statusCode()} ${response.body().youtubeErrorMessage()}"
        }
    }

    /**
     * Sends the file as consecutive Content-Range chunks and returns the first response that is
     * not 308. Ranges are inclusive: a 20 MiB file (20971520 bytes) goes as 0-8388607,
     * 8388608-16777215 and 16777216-20971519, each followed by /20971520.
     */
    private suspend fun uploadChunks(
        uploadUrl: String,
        file: File,
        control: UploadControl,
        onProgress: suspend (Long, Long) -> Unit,
    ): HttpResponse<String> {
        val total = file.length()
        val mime = Files.probeContentType(file.toPath()) ?: "video/mp4"
        val chunkSize = 8 * 1024 * 1024
        var offset = 0L
        var finalResponse: HttpResponse<String>? = null
        RandomAccessFile(file, "r").use { raf ->
            val buffer = ByteArray(chunkSize)
            while (offset < total) {
                // Passes awaitIfPaused a callback that reports the current offset, and checks it
                // before every chunk.
                control.awaitIfPaused { onProgress(offset, total) }
                // Seeks on every pass because the offset can come from the server's Range header
                // rather than simply advancing by the bytes read.
                raf.seek(offset)
                // The min keeps the last chunk to the remaining bytes. For example, 4194304 bytes
                // are read when that is all that remains.
                val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), total - offset).toInt())
                // A read of zero or less ends the loop without a final response, which leads to
                // the error below.
                if (read <= 0) break
                val end = offset + read - 1
                val request = HttpRequest.newBuilder()
                    .uri(URI.create(uploadUrl))
                    .header("Authorization", "Bearer $accessToken")
                    .header("Content-Type", mime)
                    .header("Content-Range", "bytes $offset-$end/$total")
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(buffer.copyOf(read)))
                    .build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                // 308 means the chunk was accepted and the session expects more bytes
                if (response.statusCode() == 308) {
                    // The server's Range header decides where the next chunk starts, so bytes it
                    // did not keep are resent. If the header is missing, the whole chunk is
                    // assumed to be stored.
                    offset = response.youtubeUploadedOffset() ?: (end + 1)
                    onProgress(offset, total)
                } else {
                    finalResponse = response
                    // A non-2xx final response skips the 100% progress report. upload inspects its
                    // status and reports the failure.
                    if (response.statusCode() !in 200..299) break
                    onProgress(total, total)
                    break
                }
            }
        }
        // Throws IllegalStateException when no final response arrived, for example with a
        // zero-length file or when the last chunk still gets 308.
        return finalResponse ?: error("YouTube resumable upload did not complete")
    }

    private fun HttpResponse<String>.youtubeUploadedOffset(): Long? {
        val range = headers().firstValue("Range").orElse("")
        // Only ranges starting at 0 match. "bytes=0-8388607" yields 8388608, the next byte to
        // send.
        return Regex("bytes=0-(\\d+)").find(range)?.groupValues?.get(1)?.toLongOrNull()?.plus(1L)
    }

    /**
     * Runs the authorization-code flow with PKCE. The random state ties the callback to this
     * request, and the finally block stops the loopback listener on every return path.
     */
    private fun requestAuthorization(): AuthResult {
        val callback = LoopbackCallback.start()
        val state = UUID.randomUUID().toString()
        val verifier = randomUrlSafe(64)
        val challenge = sha256Base64Url(verifier)
        val authUrl = youtubeAuthorizeUrl(callback.redirectUri, state, challenge)
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                return AuthResult(false, "Open this URL in your browser: $authUrl")
            }
            Desktop.getDesktop().browse(URI.create(authUrl))
            // Blocks for up to five minutes (300000 ms) waiting for the browser to hit the
            // loopback redirect.
            val params = callback.awaitQuery(TimeUnit.MINUTES.toMillis(5))
            // State is compared before error or code is read, so a callback belonging to another
            // request is rejected outright.
            if (params["state"] != state) return AuthResult(false, "YouTube authorization state did not match")
            val error = params["error"]
            if (!error.isNullOrBlank()) return AuthResult(false, "YouTube authorization failed: $error")
            val code = params["code"].orEmpty()
            if (code.isBlank()) return AuthResult(false, "YouTube did not return an authorization code")
            // The token exchange must send the same redirect URI and the verifier whose S256 hash
            // was sent as the challenge.
            return exchangeAuthorizationCode(code, callback.redirectUri, verifier)
        } finally {
            callback.stop()
        }
    }

    /**
     * access_type=offline together with prompt=consent asks Google to issue a refresh token along
     * with the access token.
     */
    private fun youtubeAuthorizeUrl(redirectUri: String, state: String, challenge: String): String {
        val params = formUrlEncoded(
            mapOf(
                "client_id" to config.youtubeClientId,
                "redirect_uri" to redirectUri,
                "response_type" to "code",
                "scope" to "https://www.googleapis.com/auth/youtube.upload",
                "access_type" to "offline",
                "prompt" to "consent",
                "state" to state,
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
            ),
        )
        return "https://accounts.google.com/o/oauth2/v2/auth?$params"
    }

    private fun exchangeAuthorizationCode(code: String, redirectUri: String, verifier: String): AuthResult {
        val form = mutableMapOf(
            "grant_type" to "authorization_code",
            "client_id" to config.youtubeClientId,
            "code" to code,
            "redirect_uri" to redirectUri,
            "code_verifier" to verifier,
        )
        // The client secret is sent only when configured, and the same rule applies in
        // refreshAccessToken.
        config.youtubeClientSecret.takeIf { it.isNotBlank() }?.let { form["client_secret"] = it }
        return sendTokenRequest(form)
    }

    private fun refreshAccessToken(): AuthResult {
        val form = mutableMapOf(
            "grant_type" to "refresh_token",
            "client_id" to config.youtubeClientId,
            "refresh_token" to config.youtubeRefreshToken,
        )
        config.youtubeClientSecret.takeIf { it.isNotBlank() }?.let { form["client_secret"] = it }
        return sendTokenRequest(form)
    }

    /**
     * Shared by the code exchange and the refresh. On success it overwrites the in-memory token
     * and expiry and persists both to config.
     */
    private fun sendTokenRequest(form: Map<String, String>): AuthResult {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(config.youtubeTokenUrl))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formUrlEncoded(form)))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return AuthResult(false, "YouTube auth failed: HTTP ${response.statusCode()} ${response.body().take(180)}")
        }
        accessToken = extractJsonString(response.body(), "access_token")
        if (accessToken.isBlank()) return AuthResult(false, "YouTube token response did not include access_token")
        // The stored refresh token is replaced only when the response carries a new one, so a
        // refresh response without one keeps the existing token.
        extractJsonString(response.body(), "refresh_token").takeIf { it.isNotBlank() }?.let { config.youtubeRefreshToken = it }
        // Defaults to one hour when expires_in is absent. With expires_in 3599 at epoch 1000000,
        // expiry becomes 1003599.
        val expiresIn = extractJsonLong(response.body(), "expires_in") ?: 3600L
        expiresAtEpochSeconds = Instant.now().epochSecond + expiresIn
        // Writing to config lets a later instance pick up the token and expiry in its field
        // initializers.
        config.youtubeAccessToken = accessToken
        config.youtubeTokenExpires = expiresAtEpochSeconds.toString()
        return AuthResult(true, "Connected")
    }

    /**
     * Prefers "reason: message" parsed from the JSON body and falls back to the raw body cut to
     * 220 characters.
     */
    private fun String.youtubeErrorMessage(): String {
        val message = extractJsonString(this, "message")
        val reason = extractJsonString(this, "reason")
        return when {
            message.isNotBlank() && reason.isNotBlank() -> "$reason: ${message.take(180)}"
            message.isNotBlank() -> message.take(220)
            else -> take(220)
        }
    }

    private fun youtubeMetadataJson(request: UploadVideoRequest): String {
        // Scheduled maps to private, and no publish time is added to this metadata.
        val privacy = when (request.effectiveVisibility) {
            Visibility.Public -> "public"
            Visibility.Unlisted -> "unlisted"
            Visibility.Private, Visibility.Scheduled -> "private"
        }
        // "a, ,b" becomes ["a","b"]. An empty or all-blank tag string still yields [], so the JSON
        // stays valid.
        val tags = request.effectiveTags.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(prefix = "[", postfix = "]") { "\"${it.jsonEscaped()}\"" }
        // The JSON is assembled by string templates, so every user-supplied value is passed
        // through jsonEscaped. privacy comes from a fixed set of literals.
        return """
            {
              "snippet": {
                "title": "${request.effectiveTitle.jsonEscaped()}",
                "description": "${request.effectiveDescription.jsonEscaped()}",
                "tags": $tags,
                "categoryId": "${request.youtubeCategoryId.jsonEscaped()}"
              },
              "status": {
                "privacyStatus": "$privacy"
              }
            }
        """.trimIndent()
    }
}
