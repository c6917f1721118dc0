/*
 * JUnit tests for three rules of the uploader: how a request's effective metadata is resolved from
 * an optional per-platform override, the metadata and the file name; how request body publishers
 * respond to demand and report their length; and how UploadControl pauses a coroutine. The private
 * helper subscribes to a publisher with a demand of one and counts the chunks that arrive in a
 * fixed wait. It then asks for everything and returns that early count together with the whole
 * body. Each test builds its own objects, so no state is shared between them.
 */
package co.obvidex.uploader

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.http.HttpRequest
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `effective values follow an enabled override and fall back to the metadata and the file name`() {
        // The blank title makes effectiveTitle fall back to the file name without its last
        // extension, so "holiday.cut.mp4" gives "holiday.cut".
        val metadata = VideoMetadata(title = "", description = "Shared", tags = "a,b", visibility = Visibility.Public)
        val plain = UploadVideoRequest(File("/videos/holiday.cut.mp4"), metadata)
        assertEquals(listOf("holiday.cut", "Shared", "a,b", Visibility.Public),
            listOf(plain.effectiveTitle, plain.effectiveDescription, plain.effectiveTags, plain.effectiveVisibility))

        // The enabled flag is left at its default here, and the asserts show that such an
        // override's title and visibility are ignored.
        val disabled = plain.copy(platformOverride = PlatformOverride(title = "Own", visibility = Visibility.Unlisted))
        assertEquals("holiday.cut", disabled.effectiveTitle)
        assertEquals(Visibility.Public, disabled.effectiveVisibility)

        // In an enabled override, "Own" and "c" win, while the empty description falls back to the
        // metadata's "Shared".
        val enabled = plain.copy(platformOverride = PlatformOverride(true, "Own", "", "c", Visibility.Unlisted))
        assertEquals(listOf("Own", "Shared", "c", Visibility.Unlisted),
            listOf(enabled.effectiveTitle, enabled.effectiveDescription, enabled.effectiveTags, enabled.effectiveVisibility))
    }

    /** Asks [publisher] for one chunk and counts what comes, then asks for the rest and gives the body. */
    private fun chunksBeforeMoreDemand(publisher: HttpRequest.BodyPublisher): Pair<Int, ByteArray> {
        val received = ByteArrayOutputStream()
        val chunks = AtomicInteger()
        val done = CompletableFuture<Unit>()
        // This is assigned inside onSubscribe; the read after the sleep relies on the publisher
        // having called onSubscribe by then.
        lateinit var subscription: Flow.Subscription
        publisher.subscribe(object : Flow.Subscriber<ByteBuffer> {
            override fun onSubscribe(given: Flow.Subscription) {
                subscription = given
                // The demand of exactly one means a publisher that ignores demand would push more
                // chunks, and the early count would exceed 1.
                given.request(1)
            }
            override fun onNext(item: ByteBuffer) {
                // The lock is needed because onNext may run on the publisher's thread while the
                // test thread reads the bytes at the end.
                synchronized(received) { received.write(ByteArray(item.remaining()).also { item.get(it) }) }
                chunks.incrementAndGet()
            }
            override fun onError(throwable: Throwable) { done.completeExceptionally(throwable) }
            override fun onComplete() { done.complete(Unit) }
        })
        // The pause gives a publisher that overruns demand time to send extra chunks before they
        // are counted.
        Thread.sleep(300)
        val early = chunks.get()
        // Under the Flow contract, Long.MAX_VALUE is unbounded demand, which lets the rest stream
        // to completion.
        subscription.request(Long.MAX_VALUE)
        // The timeout fails the test if onComplete or onError never arrives.
        done.get(10, TimeUnit.SECONDS)
        return early to synchronized(received) { received.toByteArray() }
    }

    @Test
    fun `request bodies wait for demand and stream exactly their content length`() {
        val multipart = MultipartBody()
            .field("title", "Clip")
            .field("empty", " ")
            .bytes("chunk", "chunk.bin", byteArrayOf(1, 2, 3), "application/octet-stream")
        val publisher = multipart.publisher { _, _ -> }
        val (early, body) = chunksBeforeMoreDemand(publisher)
        assertEquals(1, early)
        val b = multipart.boundary
        val expected = "--$b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nClip\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"chunk\"; filename=\"chunk.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n--$b--\r\n"
        assertEquals(expected, body.toString(Charsets.ISO_8859_1))
        // The reported content length must equal the bytes actually streamed.
        assertEquals(body.size.toLong(), publisher.contentLength())

        // The fixed seed makes the 20,000 random bytes the same on every run.
        val file = File.createTempFile("clip", ".bin").apply { writeBytes(Random(1).nextBytes(20_000)) }
        val progress = ProgressBodyPublisher(file) { _, _ -> }
        val (fileEarly, fileBody) = chunksBeforeMoreDemand(progress)
        assertEquals(1, fileEarly)
        assertArrayEquals(file.readBytes(), fileBody)
    }

    @Test
    fun `awaitIfPaused holds until resume and reports the pause once`() = runBlocking {
        val control = UploadControl()
        var notices = 0
        // When not paused, the call returns at once and never invokes the callback.
        control.awaitIfPaused { notices++ }
        assertEquals(0, notices)

        control.pause()
        val waiting = async { control.awaitIfPaused { notices++ } }
        // The delay suspends the runBlocking thread so that the async coroutine can run and reach
        // its wait.
        delay(700)
        assertFalse(waiting.isCompleted)
        control.resume()
        waiting.await()
        // The callback ran once for the single pause.
        assertEquals(1, notices)
    }
}
