package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the app-data and weather servers: a small HTTP file server on loopback that serves
 * a folder (GET only; a missing file answers 404). start() sets the system property
 * `yo.server.url` that AppdataServer reads. Started by tests and the start command, not by the app.
 */
object LocalServer {
    private var server: HttpServer? = null
    private var url: String? = null

    /**
     * Starts once, on 127.0.0.1 at a free port, and returns the server's URL; later calls return
     * the same URL.
     */
    @Synchronized
    fun start(folder: File = File(System.getProperty("yo.server.folder", "server"))): String {
        url?.let { return it }
        val root = folder.canonicalFile
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { exchange ->
            exchange.use {
                val file = File(root, it.requestURI.path).canonicalFile
                val ok = it.requestMethod == "GET" && file.isFile && file.path.startsWith(root.path + File.separator)
                if (ok) {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                } else {
                    it.sendResponseHeaders(404, -1)
                }
            }
        }
        s.start()
        server = s
        val result = "http://127.0.0.1:${s.address.port}"
        System.setProperty("yo.server.url", result)
        url = result
        return result
    }
}
