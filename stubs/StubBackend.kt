/*
 * Stand-in for the eGuide backend, for tests and tries on this machine: serves the guides, users
 * and logos of eguides.json and media/ on the loopback address. A guide that needs login answers
 * 401 unless the request carries the token of one of its users.
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

@Suppress("UNCHECKED_CAST")
class StubBackend(port: Int, private val dir: File = File("stubs")) {
    private val gson = Gson()
    private val data = gson.fromJson(File(dir, "eguides.json").readText(), Map::class.java)
    private val guides = data["guides"] as List<Map<String, Any?>>
    private val users = data["users"] as List<Map<String, Any?>>
    private val sessions = mutableMapOf<String, Map<String, Any?>>()

    init {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val user = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")]
        val slug = path.removePrefix("/api/eguides/").removeSuffix("/")
        val guide = guides.find { it["slug"] == slug }
        when {
            path.startsWith("/media/") -> send(exchange, File(dir, "media/" + path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes())
            path == "/api/login/" -> {
                val form = form(exchange.requestBody.reader().readText())
                val found = users.find { it["username"] == form["username"] && it["password"] == form["password"] }
                val token = UUID.randomUUID().toString()
                found?.let { sessions[token] = it }
                send(exchange, found?.let { mapOf("token" to token, "eguideSlugs" to it["eguides"]) }, 401)
            }
            path == "/api/eguides/" -> {
                val wanted = form(exchange.requestURI.rawQuery)["slug"]
                send(exchange, mapOf("objects" to guides.filter { wanted == null || it["slug"] == wanted }))
            }
            guide?.get("loginRequired") == true && (user?.get("eguides") as List<*>?)?.contains(slug) != true -> send(exchange, null, 401)
            else -> send(exchange, guide)
        }
    }

    private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=').map { part -> URLDecoder.decode(part, "UTF-8") }
        key to value
    }

    /** Sends body (an image's bytes, or JSON of anything else), or the error status when there is none. */
    private fun send(exchange: HttpExchange, body: Any?, errorStatus: Int = 404) {
        val bytes = body as? ByteArray ?: body?.let { gson.toJson(it).toByteArray() }
        exchange.sendResponseHeaders(if (bytes == null) errorStatus else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }
}

fun main(args: Array<String>) {
    StubBackend(args.getOrNull(0)?.toInt() ?: 8642)
    println("eGuide backend stand-in running")
}
