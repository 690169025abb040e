/*
 * The plain home tiles: clock, book, notes, recorder, food and listen. Each fills its box with one
 * line of its own text at the top and its name at the bottom; the clock's line is the time, kept
 * current each minute. They take no taps themselves: TileView wraps them in its long press.
 */
package com.syvefen.tchitchi.ui

import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.BookTile
import com.syvefen.tchitchi.data.ClockTile
import com.syvefen.tchitchi.data.FoodTile
import com.syvefen.tchitchi.data.ListenTile
import com.syvefen.tchitchi.data.NotesTile
import com.syvefen.tchitchi.data.RecorderTile
import kotlinx.coroutines.delay

/** The time in the device's 12/24-hour format, redrawn at each new minute. */
@Composable
fun ClockTileView(tile: ClockTile) {
    val ctx = LocalContext.current
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(DateUtils.MINUTE_IN_MILLIS - value % DateUtils.MINUTE_IN_MILLIS)
            value = System.currentTimeMillis()
        }
    }
    NamedTile(DateFormat.getTimeFormat(ctx).format(now), stringResource(R.string.widget_clock), LocalTypo.current.big)
}

@Composable
fun BookTileView(tile: BookTile) = NamedTile(stringResource(R.string.book_none), stringResource(R.string.widget_book))

@Composable
fun NotesTileView(tile: NotesTile) = NamedTile(stringResource(R.string.notes_none), stringResource(R.string.widget_notes))

@Composable
fun RecorderTileView(tile: RecorderTile) = NamedTile(stringResource(R.string.recorder_record), stringResource(R.string.widget_recorder))

@Composable
fun FoodTileView(tile: FoodTile) = NamedTile(stringResource(R.string.food_photograph), stringResource(R.string.widget_food))

@Composable
fun ListenTileView(tile: ListenTile) = NamedTile(stringResource(R.string.listen_none), stringResource(R.string.widget_listen))

/** [line] at the top start in [size], [name] small at the bottom start, as the phone tile sets its name. */
@Composable
private fun NamedTile(line: String, name: String, size: TextUnit = LocalTypo.current.title) {
    Box(Modifier.fillMaxSize()) {
        T(line, Modifier.align(Alignment.TopStart).fillMaxWidth().padding(start = 10.dp, end = 8.dp, top = 6.dp),
            fontSize = size, textAlign = TextAlign.Start, maxLines = 2)
        T(name, Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 10.dp, end = 8.dp, bottom = 6.dp),
            fontSize = LocalTypo.current.small, textAlign = TextAlign.Start, maxLines = 1)
    }
}
