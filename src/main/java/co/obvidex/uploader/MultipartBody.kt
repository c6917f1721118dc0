/*
 * Builds a multipart/form-data request body from text fields, files and in-memory byte arrays, and
 * exposes it as a java.net.http BodyPublisher that streams the parts and reports progress. Callers
 * add parts through the chainable field, file and bytes methods, then call publisher. That call
 * precomputes each part's header bytes, its trailing CRLF and the closing delimiter, so the exact
 * content length is known before sending. The returned publisher writes everything on its own
 * daemon thread once the client first requests data, and calls onProgress with the running byte
 * count and the total after every chunk.
 */
package co.obvidex.uploader

import java.io.File
import java.io.FileInputStream
import java.net.http.HttpRequest
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Flow
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class MultipartBody {
    /**
     * Random per instance; the request's Content-Type header has to carry this same boundary for
     * the server to split the body, and it is 56 characters long.
     */
    val boundary: String = "----ObvidexPublisher${UUID.randomUUID()}"
    /**
     * Kept in insertion order, which is the order parts are written on the wire.
     */
    private val parts = mutableListOf<Part>()

    /**
     * Blank or empty values are dropped silently, so no part is written for them.
     */
    fun field(name: String, value: String) = apply {
        if (value.isNotBlank()) parts += Part.Field(name, value)
    }

    /**
     * Only the File reference is stored; its length is read in publisher and its content only
     * while streaming, so the file must still exist and keep its size until the upload finishes.
     */
    fun file(name: String, file: File) = apply {
        parts += Part.FilePart(name, file)
    }

    /**
     * The array is later wrapped without a copy, so changing it before the upload ends changes
     * what is sent.
     */
    fun bytes(name: String, filename: String, bytes: ByteArray, contentType: String) = apply {
        parts += Part.BytesPart(name, filename, bytes, contentType)
    }

    /**
     * Part sizes are captured here, so parts added after this call are not included in the
     * returned publisher.
     */
    fun publisher(onProgress: suspend (Long, Long) -> Unit): HttpRequest.BodyPublisher {
        val prefixes = parts.map { part ->
            when (part) {
                is Part.Field -> "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"\r\n\r\n${part.value}\r\n"
                    .toByteArray(StandardCharsets.UTF_8)
                is Part.FilePart -> "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.file.name}\"\r\nContent-Type: ${Files.probeContentType(part.file.toPath()) ?: "application/octet-stream"}\r\n\r\n"
                    .toByteArray(StandardCharsets.UTF_8)
                is Part.BytesPart -> "--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"; filename=\"${part.filename}\"\r\nContent-Type: ${part.contentType}\r\n\r\n"
                    .toByteArray(StandardCharsets.UTF_8)
            }
        }
        // A field's prefix already ends with its value and CRLF, so only file and byte parts need
        // a separate CRLF after their content.
        val suffixes = parts.map { part ->
            when (part) {
                is Part.FilePart, is Part.BytesPart -> "\r\n".toByteArray(StandardCharsets.UTF_8)
                is Part.Field -> ByteArray(0)
            }
        }
        val closing = "--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8)
        // Example: one 1000-byte file with a 120-byte header, a 2-byte suffix and the 62-byte
        // closing gives 120 + 2 + 62 + 1000 = 1184. A missing file counts as 0 here.
        val total = prefixes.sumOf { it.size.toLong() } +
            suffixes.sumOf { it.size.toLong() } + closing.size +
            parts.sumOf { part ->
                when (part) {
                    is Part.FilePart -> part.file.length()
                    is Part.BytesPart -> part.bytes.size.toLong()
                    is Part.Field -> 0L
                }
            }
        return StreamingMultipartPublisher(parts, prefixes, suffixes, closing, total, onProgress)
    }

    private sealed class Part {
        data class Field(val name: String, val value: String) : Part()
        data class FilePart(val name: String, val file: File) : Part()
        data class BytesPart(
            val name: String,
            val filename: String,
            val bytes: ByteArray,
            val contentType: String,
        ) : Part()
    }

    /**
     * Streams the multipart body. Each file part is read through a fixed
     * 8 KiB buffer and emitted as its own [ByteBuffer]; progress is reported
     * after each emitted chunk. The content length is known up front
     * (summed part sizes).
     *
     * One-shot: the first request starts the body, and each chunk waits until the subscriber
     * has asked for it.
     */
    private class StreamingMultipartPublisher(
        private val parts: List<Part>,
        private val prefixes: List<ByteArray>,
        private val suffixes: List<ByteArray>,
        private val closing: ByteArray,
        private val total: Long,
        private val onProgress: suspend (Long, Long) -> Unit,
    ) : HttpRequest.BodyPublisher {
        /**
         * Must equal the bytes actually emitted; a file that grows or shrinks after publisher()
         * breaks this.
         */
        override fun contentLength(): Long = total

        override fun subscribe(subscriber: Flow.Subscriber<in ByteBuffer>) {
            subscriber.onSubscribe(object : Flow.Subscription {
                private var sent = false

                // `cancel` may be called from another thread while the body's thread is still
                // looping, so the flag must be visible across threads.
                @Volatile
                private var cancelled = false
                // Each request(n) adds to it, and one take() is called before every onNext, which
                // ties each chunk to the subscriber's requests.
                private val demand = BodyDemand()

                override fun request(n: Long) {
                    demand.add(n)
                    // The first request starts the body on its own thread, which sends a chunk only
                    // when the subscriber has asked for one; `sent` stops any later call from
                    // starting it a second time.
                    if (sent || cancelled) return
                    sent = true
                    // Runs as a daemon, so a pending upload does not keep the JVM alive.
                    thread(isDaemon = true, name = "multipart-body") {
                        try {
                            var uploaded = 0L
                            // Checks for cancellation before taking demand, so a cancelled upload
                            // stops at the next chunk boundary.
                            fun emit(bytes: ByteArray) {
                                if (cancelled) throw CancellationException("Upload cancelled")
                                demand.take()
                                uploaded += bytes.size
                                subscriber.onNext(ByteBuffer.wrap(bytes))
                                // Progress runs blocking on the body thread, so a slow callback
                                // delays the next chunk.
                                runBlocking { onProgress(uploaded, total) }
                            }
                            parts.forEachIndexed { index, part ->
                                emit(prefixes[index])
                                when (part) {
                                    is Part.FilePart -> {
                                        // An unreadable or missing file throws here and ends in
                                        // onError through the catch below.
                                        FileInputStream(part.file).use { input ->
                                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                            while (true) {
                                                if (cancelled) throw CancellationException("Upload cancelled")
                                                val read = input.read(buffer)
                                                if (read <= 0) break
                                                demand.take()
                                                uploaded += read
                                                // The copy is needed because the buffer is reused by
                                                // the next read while the client may still hold the
                                                // previous chunk.
                                                subscriber.onNext(ByteBuffer.wrap(buffer.copyOf(read)))
                                                runBlocking { onProgress(uploaded, total) }
                                            }
                                        }
                                    }
                                    is Part.BytesPart -> {
                                        demand.take()
                                        uploaded += part.bytes.size
                                        subscriber.onNext(ByteBuffer.wrap(part.bytes))
                                        runBlocking { onProgress(uploaded, total) }
                                    }
                                    is Part.Field -> Unit
                                }
                                if (suffixes[index].isNotEmpty()) emit(suffixes[index])
                            }
                            // Written after every part, so an empty builder still sends the
                            // closing delimiter alone.
                            emit(closing)
                            subscriber.onComplete()
                        } catch (error: Throwable) {
                            // Any failure, including cancellation, is reported to the subscriber
                            // exactly once, and onComplete is skipped.
                            subscriber.onError(error)
                        }
                    }
                }

                // Only sets flags; the body thread notices at its next cancellation check and
                // fails with a CancellationException.
                override fun cancel() {
                    cancelled = true
                    demand.cancel()
                }
            })
        }
    }
}
