/*
 * Renders the weather tile: the place's name, today's icon with its min/max, and the next days in
 * a row below. The place is the tile's city, or the device's own place when it has none. The kept
 * forecast shows at once; a fresh one is fetched when it is older than an hour, each time the
 * launcher comes back home. Without a place the tile says so and a tap asks for a city, which it
 * also does when there is one; without any forecast it shows loading, or offline once a fetch
 * failed; an old forecast carries its age.
 */
package com.syvefen.tchitchi.widgets

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rowPadH
import com.syvefen.tchitchi.ui.tileTap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

/** A forecast older than this is fetched again, and shows its age. */
private const val STALE = 60 * 60 * 1000L

@Composable
fun WeatherTileView(tile: WeatherTile, app: App, onCity: (WeatherTile) -> Unit, onLongPress: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val repo = remember { WeatherRepo.get(context) }
    val ticks by app.homeTicks.collectAsState()
    val place = tile.place ?: remember(ticks) { repo.here() }
    var forecast by remember(place) { mutableStateOf(place?.let { repo.cached(it) }) }
    var offline by remember(place) { mutableStateOf(false) }
    LaunchedEffect(place, ticks) {
        if (place == null) return@LaunchedEffect
        val kept = forecast
        if (kept != null && System.currentTimeMillis() - kept.at < STALE) return@LaunchedEffect
        val got = withContext(Dispatchers.IO) { runCatching { repo.fetch(place) }.getOrNull() }
        if (got != null) forecast = got
        offline = got == null
    }

    Column(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .tileTap(onLongPress) { onCity(tile) }
            .padding(horizontal = rowPadH, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Small((place?.name ?: stringResource(R.string.widget_weather)).lowercase(Locale.ROOT), maxLines = 1)
        val shown = forecast
        when {
            place == null -> T(stringResource(R.string.weather_no_location), fontSize = typo.title, maxLines = 2)
            shown == null || shown.days.isEmpty() ->
                T(stringResource(if (offline) R.string.weather_offline else R.string.weather_loading), fontSize = typo.title, maxLines = 2)
            else -> {
                val today = shown.days.first()
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(WeatherRepo.icon(today.code)), null, Modifier.size(40.dp))
                    T(minMax(today), Modifier.padding(start = 12.dp), fontSize = typo.title, maxLines = 1)
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    shown.days.drop(1).take(4).forEach { day ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Small(weekday(day), maxLines = 1)
                            Image(painterResource(WeatherRepo.icon(day.code)), null, Modifier.size(20.dp))
                            Small(minMax(day), maxLines = 1)
                        }
                    }
                }
                val age = System.currentTimeMillis() - shown.at
                if (age >= STALE) {
                    val hours = (age / STALE).toInt()
                    val text = if (hours < 24) stringResource(R.string.weather_age_hours, hours)
                        else stringResource(R.string.weather_age_days, hours / 24)
                    Small(if (offline) text + " · " + stringResource(R.string.weather_offline) else text, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun minMax(day: DayForecast): String =
    stringResource(R.string.weather_min_max, day.min.roundToInt(), day.max.roundToInt())

private fun weekday(day: DayForecast): String =
    LocalDate.parse(day.date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
