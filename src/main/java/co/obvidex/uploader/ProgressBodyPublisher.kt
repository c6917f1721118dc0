package co.obvidex.uploader

import java.io.File
import java.io.FileInputStream
import java.net.http.HttpRequest
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Flow
import kotlinx.coroutines.runBlocking

class ProgressBodyPublisher(
    private val file: File,
    private val onProgress: suspend (uploaded: Long, total: Long) -> Unit,
) : HttpRequest.BodyPublisher {
    /**
     * Must equal the bytes streamed; the file has to stay unchanged during upload.
     */
    override fun contentLength(): Long = file.length()

    override fun subscribe(subscriber: Flow.Subscriber<in ByteBuffer>) {
        subscriber.onSubscribe(object : Flow.Subscription {
            // Stops a second request from streaming the file again; the demand n is otherwise
            // ignored.
            private var sent = false
            @Volatile
            private var cancelled = false

            // Streams the whole file on the first request, reporting progress after each chunk.
            override fun request(n: Long) {
                if (sent || cancelled) return
                sent = true
                try {
                    var uploaded = 0L
                    FileInputStream(file).use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checked between chunks, so cancellation stops within one buffer and
                            // reaches the subscriber through onError.
                            if (cancelled) throw CancellationException("Upload cancelled")
                            val count = input.read(buffer)
                            if (count <= 0) break
                            uploaded += count
                            // Each ByteBuffer gets its own copy because the read buffer is reused.
                            subscriber.onNext(ByteBuffer.wrap(buffer.copyOf(count)))
                            // runBlocking lets the suspend callback run here; each chunk waits for
                            // it to finish.
                            runBlocking { onProgress(uploaded, file.length()) }
                        }
                    }
                    subscriber.onComplete()
                } catch (error: Throwable) {
                    subscriber.onError(error)
                }
            }

            override fun cancel() {
                cancelled = true
            }
        })
    }
}
