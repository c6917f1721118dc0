/*
 * Small helpers shared by the uploaders: form and query encoding, the token-expiry check, the PKCE
 * verifier and challenge, and defaults taken from files for titles, thumbnails and content types.
 */
package co.obvidex.uploader

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

/**
 * URLEncoder turns a space into "+", as form bodies expect, and entries keep the map's iteration
 * order.
 */
fun formUrlEncoded(values: Map<String, String>): String =
    values.entries.joinToString("&") { (key, value) ->
        URLEncoder.encode(key, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)
    }

/**
 * The decoded parameters of a raw query string; a name without "=" maps to "".
 */
fun parseQuery(rawQuery: String): Map<String, String> =
    rawQuery.split("&").filter { it.isNotEmpty() }.associate { pair ->
        val name = pair.substringBefore("=")
        // Splits at the first "=" only, so "k=a=b" gives k mapped to "a=b"; a repeated name keeps
        // its last value.
        val value = pair.substringAfter("=", "")
        URLDecoder.decode(name, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
    }

/**
 * True while the stored epoch-second expiry lies more than [skewSeconds] ahead; a blank or
 * unreadable expiry is never current.
 */
fun isAccessTokenCurrent(expires: String, skewSeconds: Long): Boolean {
    val expiresAt = expires.toLongOrNull() ?: return false
    // Example: an expiry of 1000 with a skew of 60 is current only while the clock reads below
    // 940.
    return Instant.now().epochSecond < expiresAt - skewSeconds
}

private const val URL_SAFE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

/**
 * A PKCE code verifier (RFC 7636): [length] unreserved characters from a secure random source.
 */
fun randomUrlSafe(length: Int): String {
    val random = SecureRandom()
    // Each character is drawn uniformly from the 66 allowed.
    return String(CharArray(length) { URL_SAFE_CHARACTERS[random.nextInt(URL_SAFE_CHARACTERS.length)] })
}

/**
 * The S256 code challenge: SHA-256 of the text, Base64url without padding.
 */
fun sha256Base64Url(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.US_ASCII))
    return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
}

fun defaultVideoTitle(file: File): String = file.nameWithoutExtension

/**
 * Falls back to the exception's class name when it has no message.
 */
fun uploadExceptionMessage(error: Throwable): String =
    "Upload failed: ${error.message ?: error::class.simpleName}"

/**
 * The thumbnail file, or null when no path is set or nothing is there.
 */
fun VideoMetadata.thumbnailFileOrNull(): File? =
    thumbnailPath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile }

/**
 * The platform's probe wins; the extension table is used only when it returns null.
 */
fun File.contentType(): String = Files.probeContentType(toPath()) ?: when (extension.lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    else -> "application/octet-stream"
}
