/*
 * Shows a screen where the user reorders the home tiles and saves the new order back to the store.
 * ArrangeScreen reads the tile list from the store's state and hands it to ReorderableList, which
 * uses arrangeLabel to name each row. Section titles are resolved during composition and passed
 * into arrangeLabel, because stringResource can only be called there. Each reorder writes the
 * whole list back through store.update.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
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

@Composable
fun ArrangeScreen(nav: Nav, app: App) {
    // collectAsState triggers recomposition whenever the store's state changes, so the list shows
    // the saved order right after a reorder.
    val home by app.store.state.collectAsState()
    // The system back gesture pops the same way as the title's back button.
    BackHandler { nav.pop() }

    // Titles for the fixed-id panels and utilities.
    val names = mapOf(
        "clock" to stringResource(R.string.widget_clock),
        "weather" to stringResource(R.string.widget_weather),
        "calendar" to stringResource(R.string.widget_calendar),
        "tasks" to stringResource(R.string.widget_tasks),
        "word" to stringResource(R.string.widget_word),
        "book" to stringResource(R.string.widget_book),
        "notes" to stringResource(R.string.widget_notes),
        "mindful" to stringResource(R.string.widget_mindful),
        "recorder" to stringResource(R.string.widget_recorder),
        "food" to stringResource(R.string.widget_food),
        "listen" to stringResource(R.string.widget_listen),
        "messages" to stringResource(R.string.widget_messages),
        "recent" to stringResource(R.string.widget_recent),
    )
    // PhoneTile gets its label from this string rather than from the names map.
    val phoneName = stringResource(R.string.widget_phone)

    Page {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenTitle(stringResource(R.string.menu_arrange), onBack = { nav.pop() })
            Small(stringResource(R.string.arrange_hint), Modifier.padding(horizontal = rowPadH, vertical = 10.dp))

            // Rows are keyed by tile id, so ids must be unique for a dragged row to keep its
            // identity. Every reorder replaces page 0 with the full reordered list through
            // withPage inside store.update.
            ReorderableList(
                items = home.tiles,
                keyOf = { it.id },
                labelOf = { tile -> arrangeLabel(app, phoneName, names, home, tile) },
                onReorder = { list -> app.store.update { it.withPage(0, list) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The when expression has no else branch, so the compiler requires a branch for every Tile type,
 * and a new type needs one here. Contacts and the phone get a ✆ prefix, and panels get a — prefix.
 * A key missing from names interpolates as "null".
 */
private fun arrangeLabel(
    app: App, phoneName: String, names: Map<String, String>, home: HomeState, tile: Tile,
): String = when (tile) {
    is AppTile -> labelFor(home, app, tile.app)
    is CategoryTile -> tile.name
    is ContactTile -> "✆ ${tile.name}"
    is PhoneTile -> "✆ $phoneName"
    is ClockTile -> "— ${names["clock"]}"
    is WordTile -> "— ${names["word"]}"
    is BookTile -> "— ${names["book"]}"
    is NotesTile -> "— ${names["notes"]}"
    is MindfulTile -> "— ${names["mindful"]}"
    is RecorderTile -> "— ${names["recorder"]}"
    is FoodTile -> "— ${names["food"]}"
    is MessagesTile -> "— ${names["messages"]}"
    is RecentTile -> {
        // Takes the label of the first installed app whose package matches. If none matches, the
        // package name itself is shown, as in "— Recent · <packageName>".
        val label = app.apps.apps.value.firstOrNull { it.ref.packageName == tile.packageName }?.label
            ?: tile.packageName
        "— ${names["recent"]} · $label"
    }
    is ListenTile -> "— ${names["listen"]}"
    is WeatherTile -> "— ${names["weather"]}"
    is CalendarTile -> "— ${names["calendar"]}"
    is TasksTile -> "— ${names["tasks"]} · ${tile.listTitle}"
    is AppWidgetTile -> "— ${tile.label}"
}
