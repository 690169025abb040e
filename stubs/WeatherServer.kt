/*
 * Stand-in for the Open-Meteo services WeatherRepo asks: an HTTP server on 127.0.0.1 that looks
 * cities up (/v1/search?name=) and answers daily forecasts (/v1/forecast?latitude=&longitude=)
 * from the cities of a data file (stubs/data/weather.json). A look-up matches the start of a
 * city's name, ignoring case and accents; a forecast is the nearest city's days, dated from today.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.LocalDate

class WeatherServer(data: File) {
    private val cities = Json.parseToJsonElement(data.readText()).jsonObject.getValue("cities").jsonArray.map { it.jsonObject }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to point WeatherRepo at. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/search") { reply(it, search(params(it)["name"].orEmpty())) }
        server.createContext("/v1/forecast") { ex ->
            val p = params(ex)
            // Only latitude and longitude are read. Other parameters, such as daily or
            // forecast_days, are ignored, and the same three daily series always come back;
            // Open-Meteo returns only the variables asked for.
            reply(ex, forecast(p.getValue("latitude").toDouble(), p.getValue("longitude").toDouble()))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun plain(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun search(name: String): JsonObject = buildJsonObject {
        val found = cities.filter { name.isNotBlank() && plain(it.getValue("name").jsonPrimitive.content).startsWith(plain(name.trim())) }
        // Results keep only name, latitude, longitude and country, whereas Open-Meteo also sends
        // fields such as id, timezone and country_code.
        if (found.isNotEmpty()) put("results", JsonArray(found.map { c ->
            JsonObject(c.filterKeys { it in setOf("name", "latitude", "longitude", "country") })
        }))
    }

    private fun forecast(lat: Double, lon: Double): JsonObject {
        // The nearest city's stored days stand for any point, whereas Open-Meteo computes a
        // forecast for the coordinates asked.
        val city = cities.minBy {
            val dLat = it.getValue("latitude").jsonPrimitive.double - lat
            val dLon = it.getValue("longitude").jsonPrimitive.double - lon
            dLat * dLat + dLon * dLon
        }
        val days = city.getValue("days").jsonArray.map { it.jsonObject }
        val today = LocalDate.now()
        val column = { key: String -> JsonArray(days.map { it.getValue(key) }) }
        return buildJsonObject {
            put("latitude", lat)
            put("longitude", lon)
            put("daily", buildJsonObject {
                put("time", JsonArray(days.indices.map { JsonPrimitive(today.plusDays(it.toLong()).toString()) }))
                put("weather_code", JsonArray(days.map { JsonPrimitive(it.getValue("code").jsonPrimitive.int) }))
                put("temperature_2m_max", column("max"))
                put("temperature_2m_min", column("min"))
            })
        }
    }

    private fun params(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
