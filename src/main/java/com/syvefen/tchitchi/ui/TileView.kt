/*
 * Draws one home-screen tile by its kind. Each kind's own view gets the tile and the callbacks it
 * takes; an app tile is its icon and label, a category its name, and the simple tiles are wrapped
 * in a long press of their own.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.BookTile
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.ClockTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.FoodTile
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.ListenTile
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.MindfulTile
import com.syvefen.tchitchi.data.NotesTile
import com.syvefen.tchitchi.data.PhoneTile
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.data.RecorderTile
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.data.Tile
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.data.WordTile
import com.syvefen.tchitchi.phone.PhoneTileView
import com.syvefen.tchitchi.widgets.AppWidgetTileView
import com.syvefen.tchitchi.widgets.CalendarTileView
import com.syvefen.tchitchi.widgets.ContactTileView
import com.syvefen.tchitchi.widgets.MessagesTileView
import com.syvefen.tchitchi.widgets.MindfulTileView
import com.syvefen.tchitchi.widgets.RecentTileView
import com.syvefen.tchitchi.widgets.TasksTileView
import com.syvefen.tchitchi.widgets.WeatherTileView
import com.syvefen.tchitchi.widgets.WordTileView

/**
 * One tile's content. A tap on an app tile launches it; with [doubleTapShortcuts] a double tap
 * asks for its shortcuts. A [wide] app tile puts its icon at the start instead of the centre.
 */
@Composable
internal fun TileView(
    tile: Tile,
    app: App,
    state: HomeState,
    nav: Nav,
    wide: Boolean,
    onLongPress: () -> Unit,
    onCity: (WeatherTile) -> Unit,
    onNewTask: (TasksTile) -> Unit,
    onMindful: (MindfulTile, String) -> Unit,
    doubleTapShortcuts: Boolean,
    onShortcuts: (AppRef) -> Unit,
) {
    // Which view a tile gets depends on its runtime class. App tiles are built inline here.
    // Category and phone tiles get callbacks that push a screen. Most widget views take the long
    // press themselves, and the rest go through Held. For app tiles, onDoubleClick is null rather
    // than an empty lambda when shortcuts are off, so combinedClickable fires the launch at once
    // instead of first waiting to see whether a second tap follows.
    when (tile) {
        is AppTile -> Box(
            Modifier.fillMaxSize().combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongPress,
                onDoubleClick = if (doubleTapShortcuts) { { onShortcuts(tile.app) } } else null,
                onClick = { app.apps.launch(tile.app) },
            ),
        ) {
            // A wide tile puts the icon at the left edge, and any other tile centres it. The 12 dp
            // side padding keeps a left-aligned icon off the tile's edge.
            Box(Modifier.align(if (wide) Alignment.CenterStart else Alignment.Center).padding(horizontal = 12.dp)) {
                // The icon is 40 dp whatever the tile's size, so a larger tile only gains space
                // around it.
                TileAppIcon(tile.app, app, 40.dp)
            }
            // The label is drawn after the icon, so it sits above it if they meet. It is pinned to
            // the bottom-left and kept to one line, so a long app name cannot grow upward into the
            // icon.
            T(
                labelFor(state, app, tile.app),
                Modifier.align(Alignment.BottomStart).padding(start = 10.dp, end = 8.dp, bottom = 6.dp),
                fontSize = LocalTypo.current.small,
                maxLines = 1,
            )
        }
        is CategoryTile -> TextTile(tile.name, onClick = { nav.push(Screen.Category(tile.id)) }, onLongPress = onLongPress)
        is ContactTile -> ContactTileView(tile, onLongPress)
        is PhoneTile -> PhoneTileView(onClick = { nav.push(Screen.Phone()) }, onLongPress = onLongPress)
        is MessagesTile -> MessagesTileView(tile, app, onLongPress)
        is RecentTile -> RecentTileView(tile, app, onLongPress)
        is AppWidgetTile -> AppWidgetTileView(tile, app, onLongPress)
        is WeatherTile -> WeatherTileView(tile, app, onCity, onLongPress)
        is CalendarTile -> CalendarTileView(tile, app, nav, onLongPress)
        is TasksTile -> TasksTileView(tile, app, nav, onNewTask, onLongPress)
        is MindfulTile -> MindfulTileView(tile, app, onMindful, onLongPress)
        is WordTile -> WordTileView(tile, nav, onLongPress)
        is ClockTile -> Held(onLongPress) { ClockTileView(tile) }
        is BookTile -> Held(onLongPress) { BookTileView(tile) }
        is NotesTile -> Held(onLongPress) { NotesTileView(tile) }
        is RecorderTile -> Held(onLongPress) { RecorderTileView(tile) }
        is FoodTile -> Held(onLongPress) { FoodTileView(tile) }
        is ListenTile -> Held(onLongPress) { ListenTileView(tile) }
    }
}

/** Gives a view without a click of its own the tile's long press. */
@Composable
private fun Held(onLongPress: () -> Unit, content: @Composable () -> Unit) {
    // The box fills the tile, so a long press anywhere on it reaches onLongPress. onClick is an
    // empty lambda because combinedClickable needs one, so a plain tap does nothing. The
    // indication is null, so there is no ripple. The interaction source is remembered per call, so
    // each tile keeps its own.
    Box(
        Modifier.fillMaxSize().combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onLongClick = onLongPress,
            onClick = {},
        ),
    ) { content() }
}
