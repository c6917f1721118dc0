/*
 * Exercises pausing, cancelling, history entries and failure messages. The tests run the
 * coordinator directly, or runPublisher through the helpers imported from StandIn, against the
 * server at StandIn.url and inspect the files it stores. pausedUpload drives one held Obvidex
 * upload on Dispatchers.Default while the test thread polls for the Paused update.
 */
package co.obvidex.uploader

import co.obvidex.uploader.StandIn.config
import co.obvidex.uploader.StandIn.run
import co.obvidex.uploader.StandIn.video
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Pause, resume and cancel, the history entry, and the error paths that the jobs rest on. */
class ControlAndErrorsTest {
    /**
     * Sums the sizes of the files under the partial folder of StandIn.store; comparing two
     * readings shows whether chunk bytes arrived between them.
     */
    private fun partialBytes() = File(StandIn.store, "partial").listFiles()!!.sumOf { it.length() }

    /**
     * Runs an Obvidex upload of 17 MB (three TUS chunks) through the coordinator, pausing it after
     * the first chunk; [whilePaused] runs while it is held, then it resumes.
     */
    private fun pausedUpload(clip: File, whilePaused: suspend (AppConfig) -> Unit): Pair<List<UploadJob>, List<HistoryEntry>> {
        val config = AppConfig(config())
        val updates = mutableListOf<UploadJob>()
        val history = mutableListOf<HistoryEntry>()
        val control = UploadControl()
        // Lets only the first TUS progress update pause, so the chunks sent after resume are not
        // held again.
        var pausedOnce = false
        val job = UploadJob(platform = UploadPlatform.Obvidex, request = UploadVideoRequest(clip, VideoMetadata(title = "Held"), obvidexContentCreatorId = "7"))
        runBlocking {
            val upload = launch(Dispatchers.Default) {
                // The callback runs on a Default thread while the polling loop reads the list, so
                // both sides lock it.
                UploadCoordinator(config) { history += it }.run(job, control) { update ->
                    synchronized(updates) { updates += update }
                    if (update.message == "Uploading to Obvidex TUS" && !pausedOnce) {
                        pausedOnce = true
                        control.pause()
                    }
                }
            }
            // Polls every 50 ms until a Paused update is recorded, or stops if the upload ends
            // first.
            while (upload.isActive && synchronized(updates) { updates.none { it.state == JobState.Paused } }) delay(50)
            whilePaused(config)
            // Resume comes only after whilePaused returns, so its work happens while no chunk is
            // being sent.
            control.resume()
            upload.join()
        }
        return updates to history
    }

    @Test
    fun `pause holds the upload between chunks until resume`() {
        val clip = video("held.mp4", 17_000_000)
        var heldAt = 0L
        val (updates, history) = pausedUpload(clip) {
            val before = partialBytes()
            // One second of waiting; any chunk sent meanwhile would raise the partial total.
            delay(1_000)
            heldAt = partialBytes() - before
        }
        assertEquals(0L, heldAt)
        val paused = updates.first { it.state == JobState.Paused }
        assertEquals("Paused", paused.message)
        assertTrue(paused.progress in 0.4f..0.6f, "paused after the first of three chunks: ${paused.progress}")
        assertEquals(JobState.Complete, history.single().state)
    }

    @Test
    fun `a refused chunk fails the job and its history entry keeps the message`() {
        val clip = video("clash.mp4", 17_000_000)
        val (_, history) = pausedUpload(clip) { config ->
            // Another client writes into the same TUS upload, so the held one's next offset is stale.
            val partial = File(StandIn.store, "partial").listFiles()!!.maxBy { it.lastModified() }
            val request = HttpRequest.newBuilder(URI.create("${StandIn.url}/server33/files/${partial.name}"))
                .header("Authorization", "Bearer ${config.obvidexAccessToken}")
                .header("Upload-Offset", partial.length().toString())
                .method("PATCH", HttpRequest.BodyPublishers.ofByteArray(ByteArray(10)))
                .build()
            // The file's current length is the right offset for this writer, so it gets 204; the
            // held upload's own offset no longer matches, and its next chunk is expected to get
            // 409.
            assertEquals(204, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode())
        }
        // A failed job has no video URL, so it is recorded as "".
        val entry = history.single()
        assertEquals(listOf(UploadPlatform.Obvidex, JobState.Failed, "Held", clip.absolutePath, ""),
            listOf(entry.platform, entry.state, entry.title, entry.filePath, entry.videoUrl))
        assertTrue(entry.message.contains("Obvidex TUS chunk failed: HTTP 409"), entry.message)
    }

    @Test
    fun `a thumbnail that cannot be sent leaves the stored YouTube video complete`() {
        // A server of its own, so destroying it leaves the shared one running for the other tests.
        val (server, url) = StandIn.start(Files.createTempDirectory("lost-store").toFile())
        // The config text is rewritten to point at this server's URL.
        val config = AppConfig(config().apply { writeText(readText().replace(StandIn.url, url)) })
        val metadata = VideoMetadata(title = "Lost", thumbnailPath = video("cover.png", 100).path)
        val job = UploadJob(platform = UploadPlatform.YouTube, request = UploadVideoRequest(video("lost.mp4", 1_000), metadata))
        val history = mutableListOf<HistoryEntry>()
        runBlocking(Dispatchers.Default) {
            UploadCoordinator(config) { history += it }.run(job, UploadControl()) { update ->
                // The connection is lost once the video is stored, before its thumbnail goes out.
                if (update.message == "Uploading to YouTube") server.destroyForcibly().waitFor()
            }
        }
        val entry = history.single()
        assertEquals(JobState.Complete, entry.state, entry.message)
        assertTrue(entry.message.startsWith("Uploaded to YouTube; thumbnail update failed: "), entry.message)
    }

    @Test
    fun `cancel typed while the upload is held ends it canceled with its history entry`() {
        val stdin = PipedOutputStream()
        val input = PipedInputStream(stdin).bufferedReader()
        val output = ByteArrayOutputStream()
        val clip = video("gone.mp4", 17_000_000)
        var exit = -1
        // pause is queued before runPublisher starts, so the control thread reads it as soon as it
        // runs.
        stdin.write("pause\n".toByteArray())
        stdin.flush()
        val cli = thread {
            exit = runPublisher(listOf("--config", config("obvidex.contentCreatorId=7").path, "upload", clip.path, "obvidex"),
                input, PrintStream(output, true))
        }
        // Waits until the printed progress shows the job held, then types cancel.
        while (cli.isAlive && !output.toString().contains(": Paused ")) Thread.sleep(50)
        stdin.write("cancel\n".toByteArray())
        stdin.flush()
        // The timeout keeps a hung run from blocking the suite; closing the pipe then ends the
        // control thread's readLine.
        cli.join(10_000)
        stdin.close()
        // A cancelled job still counts as a handled command, so the exit status is 0.
        assertEquals(0, exit)
        // The two spaces come from the empty video URL between the title and the message.
        assertTrue(output.toString().contains("history: Obvidex Canceled \"gone\"  Upload cancelled\n"), output.toString())
    }

    @Test
    fun `a refused sign-in is reported with the server answer`() {
        // Each platform's secret is wrong, so every renewal is refused with HTTP 401 and reported
        // rather than thrown.
        val config = config("obvidex.clientSecret=wrong", "youtube.clientSecret=wrong", "facebook.clientSecret=wrong")
        assertTrue(run(config, "renew", "obvidex").startsWith("renewed: false\nstatus: Obvidex auth failed: HTTP 401"))
        assertTrue(run(config, "renew", "youtube").startsWith("renewed: false\nstatus: YouTube auth failed: HTTP 401"))
        assertTrue(run(config, "renew", "facebook").startsWith("renewed: false\nstatus: Facebook token extension failed: HTTP 401"))
        // Without a usable refresh token the browser flow is the way left; headless, its URL is the answer.
        val connect = run(config("obvidex.refreshToken=expired"), "connect", "obvidex")
        assertTrue(connect.contains("status: Open this URL in your browser: ${StandIn.url}/oauth_authorize.jsp?client_id=publisher-desktop"), connect)
        assertTrue(connect.contains("connected: false\n"), connect)
    }

    @Test
    fun `an upload without a chosen content creator fails before sending anything`() {
        // Nothing but the missing content creator id fails this job, and the message is checked in
        // its history line.
        val output = run(config(), "upload", video("x.mp4", 100).path, "obvidex")
        assertTrue(output.contains("history: Obvidex Failed \"x\"  Choose a Obvidex content creator in Accounts before uploading"), output)
    }

    @Test
    fun `a user's mistake prints the usage and exits non-zero`() {
        val clip = video("ok.mp4", 10)
        val empty = clip.parentFile.resolve("empty").apply { mkdir() }
        // Each is rejected for its own reason: an unknown command, an unknown sign-in target, a
        // missing file, an unknown platform, a folder without videos, a bad visibility, and a key
        // that is neither shared nor PLATFORM.FIELD.
        for (args in listOf(listOf("publish"), listOf("connect", "rumble"), listOf("upload", "missing.mp4", "obvidex"),
            listOf("upload", clip.path, "vimeo"), listOf("upload", empty.path, "obvidex"),
            listOf("upload", clip.path, "obvidex", "visibility=secret"), listOf("upload", clip.path, "obvidex", "colour=red"))) {
            assertTrue(run(config(), *args.toTypedArray(), exit = 2).startsWith("usage: "), args.toString())
        }
    }
}
