/*
 * Command-line front end: reads the words, builds an AppConfig from the chosen file and runs one
 * command with the same uploaders and state helpers the desktop screens use. Each command returns
 * whether its words were usable. False prints the usage and exits 2; true saves the config and
 * exits 0. The upload command turns a file or folder and a platform list into one job per video
 * and platform. It runs them one after another through UploadCoordinator, while a daemon thread
 * reads pause, resume and cancel from the input.
 */
package co.obvidex.uploader

import androidx.compose.runtime.mutableStateOf
import java.io.BufferedReader
import java.io.File
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Printed whenever a command's words cannot be used.
 */
private const val USAGE = "usage: [--config FILE] accounts | connect obvidex|youtube|facebook | refresh obvidex|facebook" +
    " | renew obvidex|youtube|facebook | channels [creatorId] | categories" +
    " | upload PATH PLATFORM[,PLATFORM...] [key=value ...]"

private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "mkv", "webm", "avi", "wmv", "flv", "mpg", "mpeg")
/**
 * Keys that apply to every platform's job.
 */
private val SHARED_KEYS = setOf("title", "description", "tags", "thumbnail", "visibility")
/**
 * Keys that pick Obvidex or YouTube ids rather than metadata.
 */
private val SETTING_KEYS = setOf("obvidex.channel", "obvidex.category", "youtube.category")
/**
 * Fields a PLATFORM.FIELD key may set; the thumbnail is shared only.
 */
private val OVERRIDE_FIELDS = setOf("title", "description", "tags", "visibility")

/**
 * The program's start: runs one command as the desktop UI would, with the real uploaders, and
 * saves accounts.properties afterwards so tokens and choices last between runs.
 */
fun main(args: Array<String>) {
    // The exit status is 0 after a handled command and 2 after a usage error.
    exitProcess(runPublisher(args.toList(), System.`in`.bufferedReader(), System.out))
}

internal fun runPublisher(args: List<String>, input: BufferedReader, out: PrintStream): Int = runBlocking {
    // Only a leading --config is recognised; --config with nothing after it gives a null path and
    // so the usage.
    val configPath = if (args.firstOrNull() == "--config") args.getOrNull(1) else "accounts.properties"
    val words = if (args.firstOrNull() == "--config") args.drop(2) else args
    val config = AppConfig(File(configPath ?: return@runBlocking usage(out)))
    val target = words.getOrNull(1)
    // YouTube has no refresh command, so "refresh youtube" is rejected before signIn runs.
    val done = when (words.firstOrNull()) {
        "accounts" -> accounts(config, out)
        "connect" -> signIn(config, target, refresh = false, out)
        "refresh" -> target != "youtube" && signIn(config, target, refresh = true, out)
        "renew" -> renew(config, target, out)
        "channels" -> printListing(out, ObvidexUploader(config).listChannels(target ?: config.obvidexContentCreatorId)) { it.label }
        "categories" -> printListing(out, ObvidexUploader(config).listCategories()) { it.label }
        "upload" -> upload(config, words.drop(1), input, out)
        else -> false
    }
    // Nothing is written when the words were rejected.
    if (!done) return@runBlocking usage(out)
    config.save()
    0
}

private fun usage(out: PrintStream): Int {
    out.println(USAGE)
    return 2
}

private suspend fun accounts(config: AppConfig, out: PrintStream): Boolean {
    listOf(ObvidexUploader(config), YouTubeUploader(config), FacebookUploader(config), RumbleUploader()).forEach { uploader ->
        val account = if (uploader.isAuthorized()) PlatformAccount(true, "Ready to upload") else PlatformAccount()
        out.println("${uploader.platform.label}: authorized=${account.authorized} status=${account.status}")
    }
    return true
}

private suspend fun signIn(config: AppConfig, platform: String?, refresh: Boolean, out: PrintStream): Boolean {
    // The shared sign-in functions write their results into these states, which are seeded from
    // config; the printouts below read them back afterwards.
    val status = mutableStateOf("")
    when (platform) {
        "obvidex" -> {
            val connected = mutableStateOf(config.obvidexAccessToken.isNotBlank())
            val expires = mutableStateOf(config.obvidexTokenExpires)
            val creators = mutableStateOf(emptyList<ObvidexContentCreator>())
            val creatorId = mutableStateOf(config.obvidexContentCreatorId)
            val channelId = mutableStateOf(config.obvidexChannelId)
            if (refresh) {
                obvidexRefreshCreators(config, status, creators, creatorId, channelId)
            } else {
                obvidexSignInAndLoadCreators(config, connected, expires, status, creators, creatorId, channelId)
            }
            out.println("connected: ${connected.value}\ntoken expires: ${expires.value}\nstatus: ${status.value}")
            creators.value.forEach { out.println("content creator: ${it.label}") }
            out.println("chosen content creator: ${creatorId.value}")
        }
        "youtube" -> {
            val connected = mutableStateOf(config.youtubeAccessToken.isNotBlank())
            val expires = mutableStateOf(config.youtubeTokenExpires)
            youTubeSignIn(config, connected, expires, status)
            out.println("connected: ${connected.value}\ntoken expires: ${expires.value}\nstatus: ${status.value}")
        }
        "facebook" -> {
            val connected = mutableStateOf(config.facebookAccessToken.isNotBlank())
            val expires = mutableStateOf(config.facebookTokenExpires)
            val pages = mutableStateOf(emptyList<FacebookPage>())
            val pageId = mutableStateOf(config.facebookPageId)
            if (refresh) {
                facebookRefreshPages(config, status, pages, pageId)
            } else {
                facebookSignInAndLoadPages(config, connected, expires, status, pages, pageId)
            }
            out.println("connected: ${connected.value}\ntoken expires: ${expires.value}\nstatus: ${status.value}")
            pages.value.forEach { out.println("page: ${it.label}") }
            out.println("chosen page: ${pageId.value}")
        }
        else -> return false
    }
    return true
}

private suspend fun renew(config: AppConfig, platform: String?, out: PrintStream): Boolean {
    val result = when (platform) {
        "obvidex" -> ObvidexUploader(config).refreshStoredAccessToken()
        "youtube" -> YouTubeUploader(config).refreshStoredAccessToken()
        "facebook" -> FacebookUploader(config).refreshStoredAccessToken()
        else -> return false
    }
    // A refused renewal is still a handled command, so the exit is 0 and the config is saved.
    out.println("renewed: ${result.ok}\nstatus: ${result.message}")
    return true
}

/**
 * A failed listing prints its error message and still counts as handled.
 */
private fun <T> printListing(out: PrintStream, listing: Result<List<T>>, label: (T) -> String): Boolean {
    listing.onSuccess { items -> items.forEach { out.println(label(it)) } }
        .onFailure { out.println(it.message) }
    return true
}

private suspend fun upload(config: AppConfig, words: List<String>, input: BufferedReader, out: PrintStream): Boolean {
    val source = File(words.getOrNull(0) ?: return false)
    // Platform names match UploadPlatform entries ignoring case, as in "obvidex,YouTube"; one
    // unknown name rejects the whole command.
    val platforms = words.getOrNull(1)?.split(",")?.map { name ->
        UploadPlatform.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: return false
    } ?: return false
    // Each word splits at its first "=". A word without one gets the key "", which the check below
    // rejects. A repeated key keeps its last value.
    val settings = words.drop(2).associate { it.substringBefore("=", "") to it.substringAfter("=") }
    // Any other key is PLATFORM.FIELD, which turns that platform's override on.
    val overridden = settings.keys.filter { it !in SHARED_KEYS && it !in SETTING_KEYS }.map { key ->
        key.substringBefore(".").takeIf { platform -> key.substringAfter(".", "") in OVERRIDE_FIELDS &&
            UploadPlatform.entries.any { it.name.lowercase() == platform } } ?: return false
    }
    // A key without a dot counts whole, so both "visibility" and "youtube.visibility" match here;
    // a value that is not a Visibility name, such as "secret", rejects the command.
    val visibilities = settings.filterKeys { it.substringAfter(".") == "visibility" }.mapValues { (_, value) ->
        Visibility.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: return false
    }

    val mode = if (source.isDirectory) SourceMode.Directory else SourceMode.SingleVideo
    val videos = when (mode) {
        // Only direct children with a video extension are taken, in name order, so a folder
        // without videos ends in the usage.
        SourceMode.Directory -> source.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in VIDEO_EXTENSIONS }.sortedBy { it.name }
        // A path that is missing or is not a regular file leaves the list empty.
        SourceMode.SingleVideo -> listOf(source).filter { it.isFile }
    }
    if (videos.isEmpty()) return false
    // Visibility defaults to Private when none is given.
    val metadata = VideoMetadata(
        title = settings["title"].orEmpty(),
        description = settings["description"].orEmpty(),
        tags = settings["tags"].orEmpty(),
        thumbnailPath = settings["thumbnail"].orEmpty(),
        visibility = visibilities["visibility"] ?: Visibility.Private,
    )
    // Jobs run video by video, and for each video in the order the platforms were named.
    val jobs = videos.flatMap { video ->
        platforms.map { platform ->
            val prefix = platform.name.lowercase() + "."
            // Any accepted PLATFORM.FIELD key turns the override on. Its unset fields are passed
            // as "", and its visibility as null.
            val override = PlatformOverride(
                enabled = platform.name.lowercase() in overridden,
                title = settings[prefix + "title"].orEmpty(),
                description = settings[prefix + "description"].orEmpty(),
                tags = settings[prefix + "tags"].orEmpty(),
                visibility = visibilities[prefix + "visibility"],
            )
            // obvidex.channel replaces the stored channel for this run only, since config is not
            // changed; without youtube.category the category id "22" is sent.
            UploadJob(
                platform = platform,
                request = UploadVideoRequest(
                    videoFile = video,
                    metadata = metadata,
                    platformOverride = override,
                    obvidexContentCreatorId = config.obvidexContentCreatorId,
                    obvidexChannelId = settings["obvidex.channel"] ?: config.obvidexChannelId,
                    obvidexCategoryId = settings["obvidex.category"].orEmpty(),
                    facebookPageId = config.facebookPageId,
                    youtubeCategoryId = settings["youtube.category"] ?: "22",
                ),
            )
        }
    }

    val coordinator = UploadCoordinator(config) { entry ->
        out.println("history: ${entry.platform.label} ${entry.state} \"${entry.title}\" ${entry.videoUrl} ${entry.message}")
    }
    val control = UploadControl()
    // Holds the job now running, so a typed cancel reaches only that one; before the first job
    // starts it is null and cancel does nothing.
    val running = AtomicReference<Job?>()
    // Typed while a job runs: pause and resume act between chunks, cancel ends the running job.
    thread(isDaemon = true, name = "upload-control") {
        while (true) {
            // End of input ends the loop, and as a daemon the thread never keeps the process
            // alive.
            when (input.readLine()?.trim() ?: break) {
                "pause" -> control.pause()
                "resume" -> control.resume()
                "cancel" -> running.get()?.cancel()
            }
        }
    }
    // One job at a time, each in its own coroutine so that cancel ends only that one.
    coroutineScope {
        jobs.forEach { job ->
            launch {
                coordinator.run(job, control) { update ->
                    out.println("${update.platform.label} ${update.request.videoFile.name}: ${update.state} ${(update.progress * 100).roundToInt()}% ${update.message}")
                }
            }.also { running.set(it) }.join()
        }
    }
    return true
}
