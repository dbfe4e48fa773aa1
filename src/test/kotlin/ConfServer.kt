/*
 * Local HTTP server for the conf tests. Port 0 lets the OS pick a free port, which baseUrl reads
 * back. Every request path is recorded in order, so tests can assert which conf files were tried.
 */
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The conf host on 127.0.0.1: answers [bodies] by path, [statuses] with their code, 404 for any other,
 * and records the paths asked.
 */
class ConfServer(
    private val bodies: Map<String, String>,
    private val statuses: Map<String, Int> = emptyMap()
) : AutoCloseable {
    /**
     * Copy-on-write, because the server thread appends while the test thread reads.
     */
    val paths = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            paths += exchange.requestURI.path
            val body = bodies[exchange.requestURI.path]?.toByteArray()
            // A body wins over a status for the same path, and a path found in neither map gets
            // 404.
            val code = if (body != null) 200 else statuses[exchange.requestURI.path] ?: 404
            // A length of -1 tells the JDK server there is no body.
            exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    /**
     * stop(0) closes at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}
