/*
 * Stand-in for the licence server, which is an outside service and not part of this repository.
 * It listens on this machine only and refuses every request: activation, check and deactivation
 * all answer 403 with the JSON fields License reads ("code", "message"). Start it with
 * `java -cp target/moa-desktop-1.0.jar app.moa.licenseserver.LicenseServerKt [port]` and point the
 * program at it with -Dmoa.license.server=http://127.0.0.1:PORT.
 */
package app.moa.licenseserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Starts the refusing server on the loopback address; port 0 picks a free port. */
fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/api/") { ex ->
        ex.requestBody.readBytes()
        val body = """{"code":"refused","message":"이 제품 키는 등록할 수 없어요."}""".toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(403, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
    start()
}

fun main(args: Array<String>) {
    val server = start(args.firstOrNull()?.toIntOrNull() ?: 8765)
    println("licence server stand-in: http://127.0.0.1:${server.address.port} (refuses every request)")
}
