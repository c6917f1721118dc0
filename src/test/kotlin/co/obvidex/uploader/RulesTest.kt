package co.obvidex.uploader

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Flow
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class RulesTest {
    @Test
    fun `effective values follow an enabled override and fall back to the metadata and the file name`() {
        val metadata = VideoMetadata(title = "", description = "Shared", tags = "a,b", visibility = Visibility.Public)
        val plain = UploadVideoRequest(File("/videos/holiday.cut.mp4"), metadata)
        assertEquals(listOf("holiday.cut", "Shared", "a,b", Visibility.Public),
            listOf(plain.effectiveTitle, plain.effectiveDescription, plain.effectiveTags, plain.effectiveVisibility))

        val disabled = plain.copy(platformOverride = PlatformOverride(title = "Own", visibility = Visibility.Unlisted))
        assertEquals("holiday.cut", disabled.effectiveTitle)
        assertEquals(Visibility.Public, disabled.effectiveVisibility)

        val enabled = plain.copy(platformOverride = PlatformOverride(true, "Own", "", "c", Visibility.Unlisted))
        assertEquals(listOf("Own", "Shared", "c", Visibility.Unlisted),
            listOf(enabled.effectiveTitle, enabled.effectiveDescription, enabled.effectiveTags, enabled.effectiveVisibility))
    }

    @Test
    fun `multipart body drops blank fields and streams exactly its content length`() {
        val multipart = MultipartBody()
            .field("title", "Clip")
            .field("empty", " ")
            .bytes("chunk", "chunk.bin", byteArrayOf(1, 2, 3), "application/octet-stream")
        val publisher = multipart.publisher { _, _ -> }
        val received = java.io.ByteArrayOutputStream()
        publisher.subscribe(object : Flow.Subscriber<ByteBuffer> {
            override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(1)
            override fun onNext(item: ByteBuffer) = received.write(ByteArray(item.remaining()).also { item.get(it) })
            override fun onError(throwable: Throwable) = throw throwable
            override fun onComplete() {}
        })
        val b = multipart.boundary
        val expected = "--$b\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nClip\r\n" +
            "--$b\r\nContent-Disposition: form-data; name=\"chunk\"; filename=\"chunk.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n\u0001\u0002\u0003\r\n--$b--\r\n"
        assertEquals(expected, received.toString(Charsets.ISO_8859_1))
        assertEquals(received.size().toLong(), publisher.contentLength())
    }

    @Test
    fun `awaitIfPaused holds until resume and reports the pause once`() = runBlocking {
        val control = UploadControl()
        var notices = 0
        control.awaitIfPaused { notices++ }
        assertEquals(0, notices)

        control.pause()
        val waiting = async { control.awaitIfPaused { notices++ } }
        delay(700)
        assertFalse(waiting.isCompleted)
        control.resume()
        waiting.await()
        assertEquals(1, notices)
    }
}
