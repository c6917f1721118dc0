/*
 * Starts the Python server under stubs/ once, when the object is first used, and gives tests
 * helpers around it. These helpers write a config aimed at it, run the program's command entry
 * point in-process, make seeded video files and find what the server stored. The store must exist
 * before url is computed, and config depends on url.
 */
package co.obvidex.uploader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals

/**
 * The stand-in server of stubs/, started once for all tests, and the helpers that run the
 * program's commands against it.
 */
object StandIn {
    /**
     * This is declared before url because properties initialize in order, and url's initializer
     * uses it.
     */
    val store: File = Files.createTempDirectory("stand-in-store").toFile()

    /** Starts a stand-in server on a free port with its own [store]; gives the process and its URL. */
    fun start(store: File): Pair<Process, String> {
        // Port 0 lets the OS choose a free port, and the server reports the address it chose.
        val process = ProcessBuilder(
            "python3", "stubs/stand_in_server.py", "--port", "0", "--store", store.path, "--facebook-chunk", "262144",
        ).redirectError(File(store, "stderr.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // The call blocks until the server prints its first line; the URL is whatever follows
        // "listening on ".
        return process to process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    val url: String = start(store).second

    /** stubs/accounts.properties pointed at this server, with [settings] lines added after it. */
    fun config(vararg settings: String): File = Files.createTempFile("accounts", ".properties").toFile().apply {
        // The prefix newline keeps the first added setting off the file's last line.
        writeText(File("stubs/accounts.properties").readText().replace("http://127.0.0.1:8095", url) +
            settings.joinToString("\n", prefix = "\n"))
    }

    fun run(config: File, vararg args: String, exit: Int = 0): String {
        val output = ByteArrayOutputStream()
        // Empty stdin means any prompt reads end of input; a wrong exit code fails the test with
        // the output shown.
        val code = runPublisher(listOf("--config", config.path, *args), "".reader().buffered(), PrintStream(output, true))
        assertEquals(exit, code, output.toString())
        return output.toString()
    }

    fun video(name: String, size: Int, folder: File = Files.createTempDirectory("videos").toFile()): File =
        File(folder, name).apply { writeBytes(Random(size).nextBytes(size)) }

    /** The folder where the stand-in keeps the video whose URL the history line of [platform] names. */
    fun stored(output: String, platform: String): File {
        // The id is the word after a recognised path form, so ".../videos/abc1/ " gives "abc1";
        // the !! fails when no Complete history line matches.
        val id = Regex("history: $platform Complete .* \\S+/(?:video/|videos/|youtu\\.be/)(\\w+)/? ").find(output)!!.groupValues[1]
        return File(store, "${platform.lowercase()}/$id")
    }

    fun metadata(folder: File): JsonObject = Json.parseToJsonElement(File(folder, "metadata.json").readText()).jsonObject
}
