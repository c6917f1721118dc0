/*
 * Fetches one content creator's Obvidex channels. It authorizes through the uploader, sends a
 * bearer-token GET to the creator's channels endpoint, and parses the body into channels.
 * Authorization or HTTP failures come back as a failed Result.
 */
package co.obvidex.uploader

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

private class ListChannelsBlock(
    private val uploader: ObvidexUploader,
    private val contentCreatorId: String
) {
    suspend operator fun invoke(): Result<List<ObvidexChannel>> {
        // A blank creator id returns an empty list without authorizing or sending any request.
        if (contentCreatorId.isBlank()) return Result.success(emptyList())
        val auth = uploader.authorize()
        if (!auth.ok) return Result.failure(IllegalStateException(auth.message))
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${uploader.config.obvidexBaseUrl.trimEnd('/')}/api/v1/content-creators/${URLEncoder.encode(contentCreatorId, StandardCharsets.UTF_8)}/channels"))
            .version(HttpClient.Version.HTTP_1_1)
            .header("Authorization", "Bearer ${uploader.accessToken}")
            .GET()
            .build()
        val response = uploader.client.send(request, HttpResponse.BodyHandlers.ofString())
        // Any non-2xx status fails, quoting at most 220 characters of the body.
        if (response.statusCode() !in 200..299) {
            return Result.failure(IllegalStateException("Could not load Obvidex channels: HTTP ${response.statusCode()} ${response.body().take(220)}"))
        }
        return Result.success(parseObvidexChannels(response.body()))
    }
}
