/* Stand-in for the eGuide backend, for tests and tries: serves eguides.json and media/ on loopback. */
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
    private val data = Gson().fromJson(File(dir, "eguides.json").readText(), Map::class.java) as Map<String, List<Map<String, Any?>>>
    private val sessions = mutableMapOf<String?, Map<String, Any?>>()

    init {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { it.use(::handle) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val slug = path.removePrefix("/api/eguides/").removeSuffix("/")
        val guide = data["guides"]!!.find { it["slug"] == slug }
        val user = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")]
        val form = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.reader().readText())
        val login = data["users"]!!.find { it["username"] == form["username"] && it["password"] == form["password"] }
        when {
            path.startsWith("/media/") -> send(exchange, File(dir, "media/" + path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes())
            path == "/api/login/" -> send(exchange, login?.let {
                val token = UUID.randomUUID().toString()
                sessions[token] = it
                mapOf("token" to token, "eguideSlugs" to it["eguides"])
            }, 401)
            path == "/api/eguides/" -> send(exchange, mapOf("objects" to data["guides"]!!.filter { form["slug"] in listOf(null, it["slug"]) }))
            guide?.get("loginRequired") == true && slug !in user?.get("eguides") as List<*>? ?: listOf<Any>() -> send(exchange, null, 401)
            else -> send(exchange, guide)
        }
    }

    private fun form(text: String?) = text.orEmpty().split('&').map { it.split('=').map { part -> URLDecoder.decode(part, "UTF-8") } }
        .filter { it.size == 2 }.associate { it[0] to it[1] }

    /** Sends an image's bytes, or anything else as JSON; without a body, the error status. */
    private fun send(exchange: HttpExchange, body: Any?, errorStatus: Int = 404) {
        val bytes = body as? ByteArray ?: Gson().toJson(body ?: mapOf("status" to errorStatus)).toByteArray()
        exchange.sendResponseHeaders(if (body == null) errorStatus else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main() {
    StubBackend(8642)
}
