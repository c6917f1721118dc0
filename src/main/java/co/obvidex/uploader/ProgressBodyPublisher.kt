package co.obvidex.uploader

import java.io.File
import java.io.FileInputStream
import java.net.http.HttpRequest
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Flow
import kotlin.concurrent.thread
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
            // Stops a second request from streaming the file again; the demand n only adds to
            // what the streaming thread may send.
            private var sent = false
            @Volatile
            private var cancelled = false
            private val demand = BodyDemand()

            // Streams the whole file on its own thread from the first request, one chunk for each
            // unit of demand, reporting progress after each chunk.
            override fun request(n: Long) {
                demand.add(n)
                if (sent || cancelled) return
                sent = true
                thread(isDaemon = true, name = "progress-body") {
                    try {
                        var uploaded = 0L
                        FileInputStream(file).use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                // Checked between chunks, so cancellation stops within one buffer
                                // and reaches the subscriber through onError.
                                if (cancelled) throw CancellationException("Upload cancelled")
                                val count = input.read(buffer)
                                if (count <= 0) break
                                demand.take()
                                uploaded += count
                                // Each ByteBuffer gets its own copy because the read buffer is reused.
                                subscriber.onNext(ByteBuffer.wrap(buffer.copyOf(count)))
                                // runBlocking lets the suspend callback run here; each chunk waits
                                // for it to finish.
                                runBlocking { onProgress(uploaded, file.length()) }
                            }
                        }
                        subscriber.onComplete()
                    } catch (error: Throwable) {
                        subscriber.onError(error)
                    }
                }
            }

            override fun cancel() {
                cancelled = true
                demand.cancel()
            }
        })
    }
}
