/*
 * Chooses what the mindful tile's bell does: ring every interval until the period ends, every
 * interval only, or once at the end of the period only. Choosing a mode stores it on the tile, or
 * adds a new tile when the screen was opened without one, and goes back; the minutes themselves
 * are set on the tile.
 */
package com.syvefen.tchitchi.widgets

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.MindfulTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH

@Composable
fun MindfulSetupScreen(nav: Nav, app: App, tileId: String?) {
    val tile = remember { app.store.state.value.allTiles.firstOrNull { it.id == tileId } as? MindfulTile }
    val modes = listOf(
        Triple("both", R.string.mindful_both, R.string.mindful_both_desc),
        Triple("interval", R.string.mindful_interval_only, null),
        Triple("period", R.string.mindful_period_only, null),
    )
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.widget_mindful), onBack = { nav.pop() })
            Small(stringResource(R.string.mindful_setup_help), Modifier.padding(horizontal = rowPadH), maxLines = 6)
            modes.forEach { (mode, label, desc) ->
                TextRow(
                    stringResource(label),
                    selected = (tile?.mode ?: "both") == mode,
                    desc = desc?.let { stringResource(it) },
                    descMaxLines = 3,
                    onClick = {
                        if (tile != null) app.store.replaceTile(tile.copy(mode = mode)) else app.store.addTile(MindfulTile(mode = mode))
                        nav.pop()
                    },
                )
            }
        }
    }
}
