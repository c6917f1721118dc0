package co.obvidex.uploader

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

class LoopbackCallback private constructor(
    private val server: HttpServer,
    val redirectUri: String,
    private val title: String,
) {
    /**
     * Volatile so the polling thread sees the value written by the server's handler thread; a
     * later request replaces an earlier one.
     */
    @Volatile
    private var query: Map<String, String>? = null

    companion object {
        fun start(
            path: String = "/oauth/youtube/callback",
            title: String = "YouTube connected",
            port: Int = 0,
        ): LoopbackCallback {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val callback = LoopbackCallback(
                server = server,
                redirectUri = "http://127.0.0.1:${server.address.port}$path",
                title = title,
            )
            server.createContext(path) { callback.handle(it) }
            server.start()
            return callback
        }
    }

    // Polls until the callback request has arrived; returns an empty map on timeout.
    fun awaitQuery(timeoutMillis: Long): Map<String, String> {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (System.nanoTime() < deadline) {
            query?.let { return it }
            Thread.sleep(250)
        }
        return emptyMap()
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        // A request without a query string yields null here, which becomes an empty string before
        // parsing.
        val rawQuery = exchange.requestURI.rawQuery.orEmpty()
        query = parseQuery(rawQuery)
        val html = """
            <html><body>
            <h1>$title</h1>
            <p>You can close this browser tab and return to Obvidex Publisher.</p>
            </body></html>
        """.trimIndent().toByteArray()

        exchange.responseHeaders.add("Content-Type", "text/html; charset=UTF-8")
        exchange.sendResponseHeaders(200, html.size.toLong())
        exchange.responseBody.use { it.write(html) }
    }

}
