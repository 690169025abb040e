/*
 * Renders the mindful tile: a bell that a swipe across the tile starts and stops. By the tile's
 * mode it rings every interval, once at the end of a period, or every interval until the period
 * ends. At rest the tile shows its interval and period, each opening its minutes prompt on a tap;
 * while running it shows the next bell, the end of the period and when it last rang.
 */
package com.syvefen.tchitchi.widgets

import android.content.Context
import android.media.RingtoneManager
import android.text.format.DateFormat
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.MindfulTile
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.noRippleClickable
import com.syvefen.tchitchi.ui.rowPadH
import com.syvefen.tchitchi.ui.tileTap
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs

/** When each running tile's session began, and when its bell last rang, by tile id. */
private val started = mutableStateMapOf<String, Long>()
private val rung = mutableStateMapOf<String, Long>()

private const val MINUTE = 60_000L

/** The next bell after [now] of a session begun at [from], or null once its period is over. */
fun nextBell(tile: MindfulTile, from: Long, now: Long): Long? {
    val end = from + tile.durationMin * MINUTE
    val step = tile.intervalMin.coerceAtLeast(1) * MINUTE
    val bell = when (tile.mode) {
        "period" -> end
        "interval" -> return from + ((now - from) / step + 1) * step
        else -> minOf(from + ((now - from) / step + 1) * step, end)
    }
    return bell.takeIf { it > now }
}

@Composable
fun MindfulTileView(tile: MindfulTile, app: App, onMinutes: (MindfulTile, String) -> Unit, onLongPress: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val from = started[tile.id]
    val last = rung[tile.id]
    LaunchedEffect(from, last, tile) {
        if (from == null) return@LaunchedEffect
        val bell = nextBell(tile, from, System.currentTimeMillis())
        if (bell == null) { started.remove(tile.id); return@LaunchedEffect }
        delay(bell - System.currentTimeMillis())
        ring(context)
        rung[tile.id] = bell
    }
    val time = { t: Long -> DateFormat.getTimeFormat(context).format(t) }
    Column(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(tile.id) {
                var dragged = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragEnd = {
                        if (abs(dragged) > 48.dp.toPx()) {
                            if (started.remove(tile.id) == null) started[tile.id] = System.currentTimeMillis()
                            rung.remove(tile.id)
                        }
                    },
                ) { _, amount -> dragged += amount }
            }
            .tileTap(onLongPress) {}
            .padding(horizontal = rowPadH, vertical = 12.dp),
    ) {
        Small(stringResource(R.string.widget_mindful).lowercase(Locale.ROOT), maxLines = 1)
        if (from == null) {
            if (tile.mode != "period") {
                T(stringResource(R.string.mindful_interval_title, tile.intervalMin), Modifier.noRippleClickable { onMinutes(tile, "interval") }, fontSize = typo.title, maxLines = 1)
            }
            if (tile.mode != "interval") {
                T(stringResource(R.string.mindful_period_title, tile.durationMin), Modifier.noRippleClickable { onMinutes(tile, "duration") }, fontSize = typo.title, maxLines = 1)
            }
            Small(stringResource(R.string.mindful_swipe), maxLines = 1)
        } else {
            nextBell(tile, from, System.currentTimeMillis())?.let {
                T(stringResource(R.string.mindful_next, time(it)), fontSize = typo.title, maxLines = 1)
            }
            if (tile.mode != "interval") Small(stringResource(R.string.mindful_until, time(from + tile.durationMin * MINUTE)), maxLines = 1)
            if (last != null) Small(stringResource(R.string.mindful_rung, time(last)), maxLines = 1)
        }
    }
}

private fun ring(context: Context) {
    RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
}
