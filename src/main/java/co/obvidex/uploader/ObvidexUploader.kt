/*
 * Connects a desktop app to Obvidex over OAuth and uploads videos to it. Authorization tries a
 * cached token first, then the stored refresh token, then a browser login that returns a code to a
 * localhost callback. Every successful token response goes through one handler, which updates both
 * the in-memory token and the config. An upload authorizes first, opens a TUS session, sends the
 * file in PATCH chunks, polls until the server has a file id, posts the video form, and then
 * optionally posts a thumbnail. All network work runs on the IO dispatcher with blocking
 * HttpClient sends.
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
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads to Obvidex in three steps: a TUS file upload, a wait for the server's file record, then a
 * form POST that creates the video. Token state lives in the fields below and is copied back into
 * config after every successful token response.
 */
class ObvidexUploader(internal val config: AppConfig) : PlatformUploader {
    override val platform: UploadPlatform = UploadPlatform.Obvidex
    /**
     * One client is shared by every request. Redirects follow the NORMAL policy, which does not
     * follow an HTTPS-to-HTTP redirect, and each request also pins HTTP/1.1 on its own.
     */
    internal val client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .build()
    /**
     * Seeded from config and replaced only by sendTokenRequest. Every bearer header reads this
     * field, so a request made without calling authorize first sends whatever token is stored.
     */
    internal var accessToken: String = config.obvidexAccessToken
    /**
     * A blank or unparsable stored expiry becomes 0, so the cached token counts as expired and the
     * first authorize refreshes or logs in.
     */
    private var expiresAtEpochSeconds: Long = config.obvidexTokenExpires.toLongOrNull() ?: 0L

    /**
     * Checks only that the client id and secret are set. It says nothing about whether a token is
     * held or still valid.
     */
    override suspend fun isAuthorized(): Boolean =
        config.obvidexClientId.isNotBlank() && config.obvidexClientSecret.isNotBlank()

    /**
     * Steps are tried in this order: credentials check, cached token, refresh token, then
     * interactive browser login. The first one that succeeds ends the call.
     */
    override suspend fun authorize(): AuthResult = withContext(Dispatchers.IO) {
        if (!isAuthorized()) {
            return@withContext AuthResult(false, "Add Obvidex OAuth app credentials")
        }

        // A token is reused only while more than 60 seconds of its life remain. For example, with
        // an expiry of 10000 and now at 9950, 9950 < 9940 is false, so the code refreshes.
        if (accessToken.isNotBlank() && Instant.now().epochSecond < expiresAtEpochSeconds - 60) {
            return@withContext AuthResult(true, "Obvidex token cached")
        }

        if (config.obvidexRefreshToken.isNotBlank()) {
            val refreshed = refreshAccessToken()
            // A failed refresh is not returned to the caller. Control falls through to the browser
            // login instead.
            if (refreshed.ok) return@withContext refreshed
        }

        // This call blocks for up to three minutes while it waits for the browser callback.
        val authCode = requestAuthorizationCode()
        if (!authCode.ok) return@withContext AuthResult(false, authCode.message)

        // The redirect_uri here must match the one sent on the authorize page. Both come from the
        // same callback.redirectUri.
        val form = formUrlEncoded(
            mapOf(
                "grant_type" to "authorization_code",
                "client_id" to config.obvidexClientId,
                "client_secret" to config.obvidexClientSecret,
                "code" to authCode.code,
                "redirect_uri" to authCode.redirectUri
            )
        )
        sendTokenRequest(form)
    }

    /**
     * Unlike authorize, this skips the cache check and the browser login. A refresh failure is
     * returned directly.
     */
    suspend fun refreshStoredAccessToken(): AuthResult = withContext(Dispatchers.IO) {
        if (config.obvidexRefreshToken.isBlank()) {
            return@withContext AuthResult(false, "No Obvidex refresh token is available")
        }
        if (!isAuthorized()) {
            return@withContext AuthResult(false, "Add Obvidex OAuth app credentials")
        }
        refreshAccessToken()
    }

    suspend fun listContentCreators(): Result<List<ObvidexContentCreator>> = withContext(Dispatchers.IO) {
        val auth = authorize()
        if (!auth.ok) return@withContext Result.failure(IllegalStateException(auth.message))

        val request = HttpRequest.newBuilder()
            .uri(URI.create(config.obvidexBaseUrl.trimEnd('/') + "/api/v1/content-creators"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer $accessToken")
            .GET()
            .build()
        // Transport exceptions from send are not caught, so they escape this function instead of
        // becoming Result.failure. The same holds for the other listing calls.
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return@withContext Result.failure(
                IllegalStateException("Could not load Obvidex content creators: HTTP ${response.statusCode()} ${response.body().take(220)}")
            )
        }
        // Error text keeps only the first 220 characters of the body, so large error pages do not
        // flood the message.
        Result.success(parseObvidexContentCreators(response.body()))
    }

    suspend fun listChannels(contentCreatorId: String): Result<List<ObvidexChannel>> = withContext(Dispatchers.IO) {
        val auth = authorize()
        if (!auth.ok) return@withContext Result.failure(IllegalStateException(auth.message))

        val request = HttpRequest.newBuilder()
            .uri(apiUri("/api/v1/content-creators/${URLEncoder.encode(contentCreatorId, StandardCharsets.UTF_8)}/channels"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer $accessToken")
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return@withContext Result.failure(
                IllegalStateException("Could not load Obvidex channels: HTTP ${response.statusCode()} ${response.body().take(220)}")
            )
        }
        Result.success(parseObvidexChannels(response.body()))
    }

    /**
     * Categories are fetched without authorize and without an Authorization header.
     */
    suspend fun listCategories(): Result<List<ObvidexCategory>> = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(config.obvidexBaseUrl.trimEnd('/') + "/categories"))
            .version(HttpClient.Version.HTTP_1_1)
            .GET()
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return@withContext Result.failure(
                IllegalStateException("Could not load Obvidex categories: HTTP ${response.statusCode()} ${response.body().take(220)}")
            )
        }
        Result.success(parseObvidexCategories(response.body()))
    }

    private fun obvidexCredentialHint(): String {
        val id = config.obvidexClientId.takeLast(8)
        val secret = config.obvidexClientSecret.take(4) + "..." + config.obvidexClientSecret.takeLast(6)
        return "client $id, secret $secret"
    }

    /**
     * Uses the stored refresh token. If the response carries a new one, sendTokenRequest replaces
     * the stored value.
     */
    private fun refreshAccessToken(): AuthResult {
        val form = formUrlEncoded(
            mapOf(
                "grant_type" to "refresh_token",
                "client_id" to config.obvidexClientId,
                "client_secret" to config.obvidexClientSecret,
                "refresh_token" to config.obvidexRefreshToken
            )
        )
        return sendTokenRequest(form)
    }

    /**
     * This is the single place where token state changes. Both the code grant and the refresh
     * grant post their forms here.
     */
    private fun sendTokenRequest(form: String): AuthResult {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(config.obvidexBaseUrl.trimEnd('/') + "/oauth/token"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // On a non-2xx status, neither the in-memory token nor the config is touched.
        if (response.statusCode() !in 200..299) {
            return AuthResult(false, "Obvidex auth failed: HTTP ${response.statusCode()} ${response.body().take(220)} (${obvidexCredentialHint()})")
        }
        // The field is overwritten before the blank check. A response without accessToken leaves
        // the in-memory token blank while config keeps the old one, so the next authorize skips
        // the cache.
        accessToken = extractJsonString(response.body(), "accessToken")
        if (accessToken.isBlank()) {
            return AuthResult(false, "Token response did not include accessToken")
        }
        // The refresh token is replaced only when the response includes a non-blank one. Otherwise
        // the previous one is kept.
        extractJsonString(response.body(), "refreshToken").takeIf { it.isNotBlank() }?.let {
            config.obvidexRefreshToken = it
        }
        // If expiresIn is missing, the expiry defaults to 3600 seconds. For example, at now =
        // 1,000,000 the expiry becomes 1,003,600, and the cache accepts the token until 1,003,540.
        val expiresIn = extractJsonLong(response.body(), "expiresIn") ?: 3_600L
        expiresAtEpochSeconds = Instant.now().epochSecond + expiresIn
        config.obvidexAccessToken = accessToken
        config.obvidexTokenExpires = expiresAtEpochSeconds.toString()
        return AuthResult(true, "Connected")
    }

    private fun authorizePageUrl(state: String, redirectUri: String): String {
        val serverBase = config.obvidexBaseUrl.trimEnd('/')
        // The base has its trailing slash trimmed and then the '/server33' suffix removed. A base
        // without that suffix is used as is. obvidexVideoUrl applies the same rule.
        val siteBase = serverBase.removeSuffix("/server33")
        // formUrlEncoded is reused here to build the query string rather than a request body.
        val params = formUrlEncoded(
            mapOf(
                "client_id" to config.obvidexClientId,
                "redirect_uri" to redirectUri,
                "scope" to "video.upload",
                "state" to state
            )
        )
        return "$siteBase/oauth_authorize.jsp?$params"
    }

    // The video's page on the Obvidex site, on the same base as the authorize page.
    private fun obvidexVideoUrl(id: String): String =
        "${config.obvidexBaseUrl.trimEnd('/').removeSuffix("/server33")}/video/${URLEncoder.encode(id, StandardCharsets.UTF_8)}"

    /**
     * Starts a loopback listener, opens the authorize page in the system browser, and checks the
     * returned query before handing the code to the token exchange.
     */
    private fun requestAuthorizationCode(): AuthorizationCodeResult {
        // Failing to start the listener on the fixed port returns a failed result instead of
        // throwing.
        val callback = runCatching {
            LoopbackCallback.start("/oauth/obvidex/callback", "Obvidex connected", 53_682)
        }.getOrElse {
            return AuthorizationCodeResult(false, message = "Could not start Obvidex localhost callback on port 53682: ${it.message}")
        }
        // A random state per attempt, compared with the callback's state below, ties the returned
        // code to this login.
        val state = UUID.randomUUID().toString()
        val uri = URI.create(authorizePageUrl(state, callback.redirectUri))
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // With no browser support, the authorize URL is returned in the message for the
                // user to open.
                return AuthorizationCodeResult(false, message = "Open this URL in your browser: $uri")
            }
            Desktop.getDesktop().browse(uri)
            val params = callback.awaitQuery(TimeUnit.MINUTES.toMillis(3))
            // State is checked before error and code. A mismatched callback is therefore rejected
            // even if it carries a code.
            if (params["state"] != state) {
                return AuthorizationCodeResult(false, message = "Obvidex authorization state did not match")
            }
            params["error"]?.takeIf { it.isNotBlank() }?.let {
                return AuthorizationCodeResult(false, message = "Obvidex authorization failed: $it")
            }
            val code = params["code"].orEmpty()
            if (code.isBlank()) {
                return AuthorizationCodeResult(false, message = "Obvidex did not return an authorization code")
            }
            return AuthorizationCodeResult(
                ok = true,
                code = code,
                message = "Authorization code received",
                redirectUri = callback.redirectUri
            )
        } finally {
            // The listener is stopped on every path, including early returns and exceptions thrown
            // by browse or awaitQuery.
            callback.stop()
        }
    }

    override suspend fun upload(
        request: UploadVideoRequest,
        control: UploadControl,
        progress: suspend (UploadProgress) -> Unit
    ): UploadResult = withContext(Dispatchers.IO) {
        val auth = authorize()
        if (!auth.ok) return@withContext UploadResult(false, message = auth.message)
        // Only the content creator is required at this point. Channel and category may be blank.
        if (request.obvidexContentCreatorId.isBlank()) {
            return@withContext UploadResult(false, message = "Choose a Obvidex content creator in Accounts before uploading")
        }

        progress(UploadProgress(platform, 0.01f, message = "Starting Obvidex TUS upload"))
        // startTusUpload and uploadTusChunks throw on HTTP failures. Those exceptions leave upload
        // rather than becoming an UploadResult.
        val tusSession = startTusUpload(request.videoFile)
        uploadTusChunks(tusSession.uploadUrl, request.videoFile, control) { done, total ->
            val fraction = if (total <= 0L) 0f else done.toFloat() / total
            progress(
                UploadProgress(
                    platform = platform,
                    percent = 0.02f + fraction * 0.9f,
                    bytesSent = done,
                    totalBytes = total,
                    message = "Uploading to Obvidex TUS"
                )
            )
        }

        progress(UploadProgress(platform, 0.92f, message = "Waiting for Obvidex file record"))
        // Null here means polling ran out before the server listed the file for this upload key.
        val fileId = awaitOriginalFileId(tusSession.uploadKey)
            ?: return@withContext UploadResult(false, message = "Obvidex did not expose uploaded file ${tusSession.uploadKey}")

        progress(UploadProgress(platform, 0.96f, message = "Creating Obvidex video"))
        val form = formUrlEncoded(
            buildMap {
                put("fileId", fileId.toString())
                put("title", request.effectiveTitle)
                put("description", request.effectiveDescription)
                put("contentCreatorId", request.obvidexContentCreatorId)
                put("channelId", request.obvidexChannelId)
                // A blank category is sent as '0'. The filterValues step below then drops any
                // entry that is still blank, such as an empty channelId or description.
                put("categoryId", request.obvidexCategoryId.ifBlank { "0" })
                // published is true only for Public. Every other visibility sends 'false'.
                put("published", (request.effectiveVisibility == Visibility.Public).toString())
                put("kids", "false")
            }.filterValues { it.isNotBlank() }
        )
        val createRequest = HttpRequest.newBuilder()
            .uri(apiUri("/api/v1/videos"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        val response = client.send(createRequest, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return@withContext UploadResult(
                false,
                message = "Obvidex video creation failed: HTTP ${response.statusCode()} ${response.body().take(220)}"
            )
        }
        // The video URL is built from the numeric id. When the id is absent, the code falls back
        // to the body's 'url', then 'link', and either may be empty.
        val id = extractJsonLong(response.body(), "id")?.toString().orEmpty()
        val url = if (id.isNotBlank()) {
            obvidexVideoUrl(id)
        } else {
            extractJsonString(response.body(), "url").ifBlank { extractJsonString(response.body(), "link") }
        }
        // Null means no thumbnail was set. Otherwise the thumbnail outcome replaces the default
        // success message, and a failed thumbnail never fails the upload.
        val thumbnailResult = uploadThumbnailIfPresent(id, request)
        progress(UploadProgress(platform, 1f, message = "Obvidex accepted video for encoding"))
        UploadResult(
            ok = true,
            videoUrl = url,
            message = thumbnailResult ?: "Accepted by Obvidex for processing"
        )
    }

    private fun uploadThumbnailIfPresent(videoId: String, request: UploadVideoRequest): String? {
        // Nothing is sent when the metadata holds no thumbnail file. The caller then keeps its own
        // message.
        val file = request.metadata.thumbnailFileOrNull() ?: return null
        // The thumbnail endpoint needs the video id in its path, so the thumbnail is skipped
        // without a request when the id is missing.
        if (videoId.isBlank()) {
            return "Accepted by Obvidex for processing; thumbnail skipped because the video id was missing"
        }
        val response = try {
            val multipart = MultipartBody()
                .file("thumbnail", file)
            val thumbnailRequest = HttpRequest.newBuilder()
                .uri(apiUri("/api/v1/videos/${URLEncoder.encode(videoId, StandardCharsets.UTF_8)}/thumbnail"))
                .version(HttpClient.Version.HTTP_1_1)
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "multipart/form-data; boundary=${multipart.boundary}")
                .POST(multipart.publisher { _, _ -> })
                .build()
            client.send(thumbnailRequest, HttpResponse.BodyHandlers.ofString())
        } catch (error: IOException) {
            return "Accepted by Obvidex for processing; thumbnail update failed: ${error.message ?: error::class.simpleName}"
        }
        return if (response.statusCode() in 200..299) {
            "Accepted by Obvidex for processing with custom thumbnail"
        } else {
            "Accepted by Obvidex for processing; thumbnail update failed: HTTP ${response.statusCode()} ${response.body().take(160)}"
        }
    }

    /**
     * The path must start with '/', because it is appended straight after the trimmed base.
     */
    private fun apiUri(path: String): URI {
        return URI.create(config.obvidexBaseUrl.trimEnd('/') + path)
    }

    private fun resolveTusLocation(location: String): URI {
        // The trailing slash makes a relative Location resolve under the base path instead of
        // replacing its last segment. A Location that starts with '/' resolves from the host root,
        // and an absolute one is used as is.
        val base = URI.create(config.obvidexBaseUrl.trimEnd('/') + "/")
        return base.resolve(location)
    }

    private fun startTusUpload(file: File): TusSession {
        val encoder = Base64.getEncoder()
        // TUS Upload-Metadata values must be Base64. A key and its value are separated by a space,
        // and pairs are separated by a comma, as in the header below.
        val filename = encoder.encodeToString(file.name.toByteArray(StandardCharsets.UTF_8))
        // probeContentType may return null, in which case the generic binary type is declared.
        val type = Files.probeContentType(file.toPath()) ?: "application/octet-stream"
        val filetype = encoder.encodeToString(type.toByteArray(StandardCharsets.UTF_8))
        val request = HttpRequest.newBuilder()
            .uri(apiUri("/files/"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer $accessToken")
            .header("Tus-Resumable", "1.0.0")
            .header("Upload-Length", file.length().toString())
            .header("Upload-Metadata", "filename $filename,filetype $filetype")
            .POST(HttpRequest.BodyPublishers.noBody())
            .build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val location = response.headers().firstValue("Location").orElse("")
        if (response.statusCode() !in 200..299 || location.isBlank()) {
            throw IllegalStateException("Obvidex TUS session failed: HTTP ${response.statusCode()} ${response.body().take(220)}")
        }
        val uploadUrl = resolveTusLocation(location)
        // The upload key is the last path segment of the session URL. A URL ending in '/' yields a
        // blank key, and the code throws.
        val uploadKey = uploadUrl.path.substringAfterLast("/").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Obvidex TUS session did not return an upload key")
        return TusSession(uploadUrl, uploadKey)
    }

    private suspend fun uploadTusChunks(
        uploadUrl: URI,
        file: File,
        control: UploadControl,
        onProgress: suspend (Long, Long) -> Unit
    ) {
        // Chunks are 8 MiB (8,388,608 bytes). The same buffer is reused for every chunk.
        val chunkSize = 8 * 1024 * 1024
        val total = file.length()
        var offset = 0L
        RandomAccessFile(file, "r").use { input ->
            val buffer = ByteArray(chunkSize)
            while (offset < total) {
                // The pause check runs between chunks, never mid-request. The current offset is
                // reported while paused.
                control.awaitIfPaused { onProgress(offset, total) }
                // Seeking on every pass lets the next read start at the server-reported offset,
                // which can differ from offset + read.
                input.seek(offset)
                // The read is capped at the bytes left. For example, with total 20 MiB and offset
                // 16 MiB, only 4 MiB is read.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), total - offset).toInt())
                // If the file ends early, the loop stops without an error, and the TUS session
                // stays short of Upload-Length.
                if (read <= 0) break
                // The copy trims the reused buffer to the bytes actually read, so the last short
                // chunk sends no stale data.
                val body = buffer.copyOf(read)
                val request = HttpRequest.newBuilder()
                    .uri(uploadUrl)
                    .version(HttpClient.Version.HTTP_1_1)
                    .header("Authorization", "Bearer $accessToken")
                    .header("Tus-Resumable", "1.0.0")
                    .header("Upload-Offset", offset.toString())
                    .header("Content-Type", "application/offset+octet-stream")
                    .method("PATCH", HttpRequest.BodyPublishers.ofByteArray(body))
                    .build()
                val response = client.send(request, HttpResponse.BodyHandlers.ofString())
                if (response.statusCode() !in 200..299) {
                    throw IllegalStateException("Obvidex TUS chunk failed: HTTP ${response.statusCode()} ${response.body().take(220)}")
                }
                // Prefer the offset reported by the server; otherwise assume the whole chunk was stored.
                offset = response.headers().firstValue("Upload-Offset")
                    .map { it.toLongOrNull() ?: (offset + read) }
                    .orElse(offset + read)
                onProgress(offset, total)
            }
        }
    }

    /**
     * Polls at most 40 times with 500 ms sleeps, which is about 20 seconds plus request time.
     * Non-2xx responses and bodies without an id both retry, while exceptions from send propagate.
     */
    private fun awaitOriginalFileId(uploadKey: String): Long? {
        repeat(40) {
            val request = HttpRequest.newBuilder()
                .uri(apiUri("/api/v1/files/by-upload-key/${URLEncoder.encode(uploadKey, StandardCharsets.UTF_8)}"))
                .version(HttpClient.Version.HTTP_1_1)
                .header("Authorization", "Bearer $accessToken")
                .GET()
                .build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() in 200..299) {
                val id = extractJsonLong(response.body(), "id")
                if (id != null) return id
            }
            // Thread.sleep blocks the IO dispatcher thread rather than suspending.
            Thread.sleep(500)
        }
        return null
    }

    @Suppress("unused")
    private suspend fun uploadMultipartBackup(
        request: UploadVideoRequest,
        progress: suspend (UploadProgress) -> Unit
    ): UploadResult {
        progress(UploadProgress(platform, 0.02f, message = "Preparing Obvidex multipart upload"))
        val multipart = MultipartBody()
            .field("title", request.effectiveTitle)
            .field("description", request.effectiveDescription)
            .field("contentCreatorId", request.obvidexContentCreatorId)
            .field("channelId", request.obvidexChannelId)
            .field("categoryId", request.obvidexCategoryId.ifBlank { "0" })
            .field("published", (request.effectiveVisibility == Visibility.Public).toString())
            .field("kids", "false")
            .file("file", request.videoFile)

        val httpRequest = HttpRequest.newBuilder()
            .uri(apiUri("/api/v1/videos"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "multipart/form-data; boundary=${multipart.boundary}")
            .POST(multipart.publisher { done, total ->
                progress(
                    UploadProgress(
                        platform = platform,
                        percent = if (total <= 0L) 0f else 0.05f + (done.toFloat() / total) * 0.9f,
                        bytesSent = done,
                        totalBytes = total,
                        message = "Uploading to Obvidex"
                    )
                )
            })
            .build()

        val response = client.send(httpRequest, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            return UploadResult(
                false,
                message = "Obvidex upload failed: HTTP ${response.statusCode()} ${response.body().take(220)}"
            )
        }

        val id = extractJsonLong(response.body(), "id")?.toString().orEmpty()
        val url = if (id.isNotBlank()) {
            obvidexVideoUrl(id)
        } else {
            extractJsonString(response.body(), "url").ifBlank { extractJsonString(response.body(), "link") }
        }
        progress(UploadProgress(platform, 1f, message = "Obvidex accepted video for encoding"))
        return UploadResult(
            ok = true,
            videoUrl = url,
            message = "Accepted by Obvidex for processing"
        )
    }

    /**
     * Holds the resolved PATCH target and the upload key that later finds the server's file
     * record.
     */
    private data class TusSession(
        val uploadUrl: URI,
        val uploadKey: String
    )
}
