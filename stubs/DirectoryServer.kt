/*
 * Stand-in for the search.ch telephone directory (https://search.ch/tel/api/), an outside server:
 * a small HTTP server on 127.0.0.1 that answers GET ?was=<number>&key=... with the Atom feed the
 * real one sends, one <entry> with tel: fields per listed number whose digits are the asked
 * number's digits. The listings come from the data file stubs/data/directory.json (type,
 * firstname, name, city, phone). A request without a key is refused with 403, as the real one does.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object DirectoryServer {
    /** The server's address, for Directory.endpoint; started on first use. */
    val url: String by lazy { start(File("stubs/data/directory.json")) }

    private fun start(data: File): String {
        val listings = Json.parseToJsonElement(data.readText()).jsonArray.map { it.jsonObject }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/tel/api/") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val body = if (query["key"].isNullOrBlank()) null else feed(listings, query["was"].orEmpty())
            val bytes = (body ?: "no key").toByteArray()
            ex.responseHeaders.add("Content-Type", if (body != null) "application/atom+xml; charset=utf-8" else "text/plain")
            ex.sendResponseHeaders(if (body != null) 200 else 403, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}/tel/api/"
    }

    private fun digits(s: String) = s.filter { it.isDigit() }

    private fun feed(listings: List<JsonObject>, was: String): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n")
        append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:tel=\"http://tel.search.ch/api/spec/result/1.0/\">\n")
        for (entry in listings.filter { digits(it.field("phone")) == digits(was) }) {
            append("<entry>")
            for (f in listOf("type", "firstname", "name", "city", "phone")) {
                if (entry.field(f).isNotEmpty()) append("<tel:$f>${escape(entry.field(f))}</tel:$f>")
            }
            append("</entry>\n")
        }
        append("</feed>\n")
    }

    private fun JsonObject.field(name: String) = this[name]?.jsonPrimitive?.content.orEmpty()

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
