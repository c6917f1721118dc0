/*
 * Runs each command end to end through runPublisher, via StandIn.run, against the server at
 * StandIn.url. Each test then checks the printed output, the saved properties file and the files
 * the server stored. The helpers config, video, stored and metadata come from StandIn. config
 * gives a properties file that each run reads and saves back.
 */
package co.obvidex.uploader

import co.obvidex.uploader.StandIn.config
import co.obvidex.uploader.StandIn.metadata
import co.obvidex.uploader.StandIn.run
import co.obvidex.uploader.StandIn.stored
import co.obvidex.uploader.StandIn.video
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test a job of shared/jobs.md, each through the program's start against the stand-in. */
class JobsTest {
    /**
     * Reads the file afresh, so it shows exactly what AppConfig.save wrote.
     */
    private fun saved(config: File) = Properties().apply { config.inputStream().use { load(it) } }

    @Test
    fun `connect obvidex refreshes the token, loads creators and then reuses the cached token`() {
        val config = config()
        val first = run(config, "connect", "obvidex")
        assertTrue(first.contains("connected: true\n") && first.contains("status: Connected\n"), first)
        assertTrue(first.contains("content creator: Northwind Films - ID 7\ncontent creator: Ada Rivera - ID 12\n"), first)
        assertTrue(first.contains("chosen content creator: 7\n"), first)
        assertEquals("7", saved(config).getProperty("obvidex.contentCreatorId"))
        // The second connect finds the saved token still usable and reports it cached.
        assertTrue(run(config, "connect", "obvidex").contains("status: Obvidex token cached\n"))
    }

    @Test
    fun `refresh obvidex keeps a listed creator and its channel and replaces one that is gone`() {
        // Creator 12 is still listed, so it stays chosen.
        val kept = run(config("obvidex.contentCreatorId=12", "obvidex.channelId=40"), "refresh", "obvidex")
        assertTrue(kept.contains("status: Obvidex content creators refreshed\n") && kept.contains("chosen content creator: 12\n"), kept)

        // Creator 99 is not listed, so applyObvidexContentCreators takes the first, 7, and clears
        // the channel, which the saved file shows as "".
        val config = config("obvidex.contentCreatorId=99", "obvidex.channelId=40")
        assertTrue(run(config, "refresh", "obvidex").contains("chosen content creator: 7\n"))
        assertEquals("", saved(config).getProperty("obvidex.channelId"))
    }

    @Test
    fun `channels lists the chosen creator's channels by label`() {
        // Without an argument the stored creator's channels are listed; an argument names the
        // creator instead.
        assertEquals("Trailers - ID 31\nChannel 32 - ID 32\n", run(config("obvidex.contentCreatorId=7"), "channels"))
        assertEquals("Travel notes - ID 40\n", run(config(), "channels", "12"))
    }

    @Test
    fun `categories lists every category by label`() {
        // Every category is listed, not only those of the chosen creator.
        assertEquals("Film - ID 1\nTrailers - ID 2\nTravel - ID 3\n", run(config(), "categories"))
    }

    @Test
    fun `connect youtube trades the refresh token for an access token`() {
        val config = config()
        assertTrue(run(config, "connect", "youtube").contains("connected: true\n"))
        assertTrue(saved(config).getProperty("youtube.accessToken").isNotBlank())
    }

    @Test
    fun `connect facebook takes the client secret from the Obvidex server and chooses the first Page`() {
        val config = config()
        val output = run(config, "connect", "facebook")
        assertTrue(output.contains("page: Northwind Films - ID 5550001\npage: Ada Rivera Travels - ID 5550002\nchosen page: 5550001\n"), output)
        // The chosen Page's own access token is saved for later uploads.
        assertEquals("facebook-page-5550001", saved(config).getProperty("facebook.pageAccessToken"))
    }

    @Test
    fun `refresh facebook keeps the chosen Page and its token`() {
        // A stored Page that is still listed keeps both its id and its token.
        val config = config("facebook.pageId=5550002")
        val output = run(config, "refresh", "facebook")
        assertTrue(output.contains("status: Facebook Pages refreshed\n") && output.contains("chosen page: 5550002\n"), output)
        assertEquals("facebook-page-5550002", saved(config).getProperty("facebook.pageAccessToken"))
    }

    @Test
    fun `renew gets a new token for each platform without a browser`() {
        // The Facebook renewal is given its client secret in the file.
        val config = config("facebook.clientSecret=facebook-stand-in-secret")
        for (platform in listOf("obvidex", "youtube", "facebook")) {
            assertTrue(run(config, "renew", platform).startsWith("renewed: true\n"), platform)
        }
        val tokens = saved(config)
        // The Facebook user token must have changed after the renewal.
        assertFalse(tokens.getProperty("facebook.accessToken") == "facebook-user-stand-in")
        assertTrue(tokens.getProperty("obvidex.accessToken").isNotBlank())
    }

    @Test
    fun `accounts shows which platforms can upload`() {
        val config = config()
        assertEquals(
            "Obvidex: authorized=true status=Ready to upload\nYouTube: authorized=true status=Ready to upload\n" +
                "Facebook: authorized=false status=Not connected\nRumble: authorized=false status=Not connected\n",
            run(config, "accounts"),
        )
        // After Facebook is connected, the next run reads its saved tokens and reports it
        // authorized.
        run(config, "connect", "facebook")
        assertTrue(run(config, "accounts").contains("Facebook: authorized=true"))
    }

    @Test
    fun `upload to obvidex sends the bytes, creates the video and sets its thumbnail`() {
        val clip = video("clip.mp4", 9_000_000)
        // video makes a file of the given size, and the stored copies are compared byte for byte.
        val thumbnail = video("thumb.png", 2_000)
        // obvidex.channel and obvidex.category set this job's ids, while the creator comes from
        // the file.
        val output = run(config("obvidex.contentCreatorId=12"), "upload", clip.path, "obvidex", "title=Launch",
            "description=First cut", "visibility=public", "thumbnail=${thumbnail.path}", "obvidex.channel=40", "obvidex.category=3")
        val folder = stored(output, "Obvidex")
        assertArrayEquals(clip.readBytes(), File(folder, "video.bin").readBytes())
        assertArrayEquals(thumbnail.readBytes(), File(folder, "thumbnail.bin").readBytes())
        // Every sent field is compared as text, with fileId left out of the comparison.
        val sent = metadata(folder).mapValues { it.value.jsonPrimitive.content }
        assertEquals(mapOf("title" to "Launch", "description" to "First cut", "contentCreatorId" to "12", "channelId" to "40",
            "categoryId" to "3", "published" to "true", "kids" to "false"), sent - "fileId")
        assertTrue(output.contains("Accepted by Obvidex for processing with custom thumbnail"), output)
    }

    @Test
    fun `upload to youtube sends chunks, snippet, privacy and thumbnail`() {
        val clip = video("trip.mov", 9_000_000)
        val thumbnail = video("cover.png", 1_500)
        // The blank tag between the commas is expected to be dropped.
        val output = run(config(), "upload", clip.path, "youtube", "title=Trip", "tags=sea, ,boat",
            "visibility=scheduled", "thumbnail=${thumbnail.path}", "youtube.category=19")
        val folder = stored(output, "YouTube")
        assertArrayEquals(clip.readBytes(), File(folder, "video.bin").readBytes())
        assertArrayEquals(thumbnail.readBytes(), File(folder, "thumbnail.bin").readBytes())
        val snippet = metadata(folder).getValue("snippet").jsonObject
        assertEquals("Trip", snippet.getValue("title").jsonPrimitive.content)
        assertEquals(listOf("sea", "boat"), snippet.getValue("tags").jsonArray.map { it.jsonPrimitive.content })
        assertEquals("19", snippet.getValue("categoryId").jsonPrimitive.content)
        // A scheduled visibility is expected to reach YouTube as private.
        assertEquals("private", metadata(folder).getValue("status").jsonObject.getValue("privacyStatus").jsonPrimitive.content)
    }

    @Test
    fun `upload to a facebook page transfers every chunk and publishes only when public`() {
        val config = config()
        // Connecting first chooses and saves the Page the upload goes to.
        run(config, "connect", "facebook")
        val clip = video("page.mp4", 700_000)
        val thumbnail = video("thumb.jpg", 1_000)
        val output = run(config, "upload", clip.path, "facebook", "title=Page clip", "description=Hello",
            "visibility=unlisted", "thumbnail=${thumbnail.path}")
        val folder = stored(output, "Facebook")
        assertArrayEquals(clip.readBytes(), File(folder, "video.bin").readBytes())
        assertArrayEquals(thumbnail.readBytes(), File(folder, "thumbnail.bin").readBytes())
        // unlisted is expected to arrive as published=false, so only a public video is published.
        assertEquals(mapOf("title" to "Page clip", "description" to "Hello", "published" to "false"),
            metadata(folder).mapValues { it.value.jsonPrimitive.content })
        // The video URL is expected to carry the chosen Page id.
        assertTrue(output.contains("history: Facebook Complete \"Page clip\" https://www.facebook.com/5550001/videos/"), output)
    }

    @Test
    fun `rumble is listed and its job ends blocked with its message`() {
        val output = run(config(), "upload", video("r.mp4", 10).path, "rumble")
        // Rumble jobs end Blocked, not Failed, and the history keeps their message.
        assertTrue(output.contains("history: Rumble Blocked \"r\"  Rumble upload API access is not configured"), output)
    }

    @Test
    fun `a platform override replaces the shared values there only and a blank title becomes the file name`() {
        // Only YouTube's title and visibility are overridden. Obvidex, given no title, is expected
        // to use the file name without its extension.
        val output = run(config("obvidex.contentCreatorId=7"), "upload", video("sunset.mp4", 1_000).path, "obvidex,youtube",
            "visibility=public", "youtube.title=Own title", "youtube.visibility=unlisted")
        assertEquals("sunset", metadata(stored(output, "Obvidex")).getValue("title").jsonPrimitive.content)
        val youtube = metadata(stored(output, "YouTube"))
        assertEquals("Own title", youtube.getValue("snippet").jsonObject.getValue("title").jsonPrimitive.content)
        assertEquals("unlisted", youtube.getValue("status").jsonObject.getValue("privacyStatus").jsonPrimitive.content)
    }

    @Test
    fun `a directory uploads each of its videos in name order`() {
        val folder = Files.createTempDirectory("batch").toFile()
        video("b.mp4", 300, folder)
        video("a.mov", 200, folder)
        // notes.txt has no video extension, so it is skipped; a.mov comes before b.mp4 by name.
        video("notes.txt", 100, folder)
        val output = run(config("obvidex.contentCreatorId=7"), "upload", folder.path, "obvidex")
        // The regex picks the quoted one-letter titles from the history lines in printed order.
        assertEquals(listOf("\"a\"", "\"b\""), Regex("history: Obvidex Complete (\"\\w\")").findAll(output).map { it.groupValues[1] }.toList())
    }
}
