/*
 * Asks an Open-Meteo forecast service for a place's daily forecast and its geocoding service for
 * the place a typed city names, both through Http.get. Each place's last forecast is kept as JSON
 * in a private preferences store with the time it was fetched, so the tile can still show it, with
 * its age, when the service cannot be reached. The device's own place is its last known coarse
 * location, once the user has permitted it.
 */
package com.syvefen.tchitchi.widgets

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.Place
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.net.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

class WeatherRepo private constructor(private val context: Context) {

    /** A place's days, and when they were fetched. */
    @Serializable
    data class Forecast(val at: Long, val days: List<DayForecast>)

    private val store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun requestLocationPermission(activity: Activity) {
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQ_LOCATION)
        }
    }

    /** The device's last known place; null without permission or without a fix. */
    @SuppressLint("MissingPermission")
    fun here(): Place? {
        if (!hasLocationPermission()) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        val fix = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return null
        return Place(context.getString(R.string.weather_here), fix.latitude, fix.longitude)
    }

    /** The place [city] names, or null when the service knows none. Blocking. */
    fun lookup(city: String): Place? {
        val url = "$geocodingBase/v1/search?count=1&format=json&name=" + URLEncoder.encode(city, "UTF-8")
        val first = Json.parseToJsonElement(Http.get(url)).jsonObject["results"]?.jsonArray?.firstOrNull()?.jsonObject
            ?: return null
        return Place(
            first.getValue("name").jsonPrimitive.content,
            first.getValue("latitude").jsonPrimitive.double,
            first.getValue("longitude").jsonPrimitive.double,
        )
    }

    /** Fetches [place]'s daily forecast, today first, and keeps it. Blocking; throws when the service fails. */
    fun fetch(place: Place): Forecast {
        val url = "$forecastBase/v1/forecast?latitude=${place.latitude}&longitude=${place.longitude}" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min&timezone=auto"
        val daily = Json.parseToJsonElement(Http.get(url)).jsonObject.getValue("daily").jsonObject
        val column = { name: String -> daily.getValue(name).jsonArray.map { it.jsonPrimitive } }
        val codes = column("weather_code")
        val mins = column("temperature_2m_min")
        val maxs = column("temperature_2m_max")
        val days = column("time").mapIndexed { i, date ->
            DayForecast(date.content, codes[i].int, mins[i].double, maxs[i].double)
        }
        return Forecast(System.currentTimeMillis(), days).also {
            store.edit().putString(key(place), Json.encodeToString(Forecast.serializer(), it)).apply()
        }
    }

    /** The forecast last fetched for [place], if any. */
    fun cached(place: Place): Forecast? =
        store.getString(key(place), null)?.let { Json.decodeFromString(Forecast.serializer(), it) }

    /**
     * The answer to the city prompt: [tile] gets the place [city] names. An unknown city leaves
     * it without one; a failed look-up leaves it as it was.
     */
    suspend fun setCity(app: App, tile: WeatherTile, city: String) {
        val found = withContext(Dispatchers.IO) { runCatching { lookup(city) } }
        found.onSuccess { app.store.replaceTile(tile.copy(place = it)) }
    }

    private fun key(place: Place) = "${place.latitude},${place.longitude}"

    companion object {
        private const val FILE = "weather"
        private const val REQ_LOCATION = 7101

        /** Where forecasts are asked; the start and the tests point it at a local server. */
        var forecastBase = "https://api.open-meteo.com"

        /** Where cities are looked up; the start and the tests point it at a local server. */
        var geocodingBase = "https://geocoding-api.open-meteo.com"

        @Volatile private var instance: WeatherRepo? = null

        fun get(context: Context): WeatherRepo =
            instance ?: synchronized(this) {
                instance ?: WeatherRepo(context.applicationContext).also { instance = it }
            }

        /** The icon for a WMO weather code, as the service gives them. */
        fun icon(code: Int): Int = when (code) {
            0 -> R.drawable.wx_sun
            1, 2 -> R.drawable.wx_partly
            3 -> R.drawable.wx_cloud
            45, 48 -> R.drawable.wx_fog
            in 71..77, 85, 86 -> R.drawable.wx_snow
            in 95..99 -> R.drawable.wx_thunder
            else -> R.drawable.wx_rain
        }
    }
}
