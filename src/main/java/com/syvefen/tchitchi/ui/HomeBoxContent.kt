/*
 * Lays out home-screen tiles on a two-column grid of square cells inside a vertically scrolling
 * column. The column width is the available width minus both page margins and one gap. The
 * resulting geometry is published to the app and used to pack tiles into rows and columns. Each
 * placed tile is then positioned absolutely by its row and column and coloured from its app icon
 * or the palette. Long presses open the tile menu, and the content callbacks raise prompts.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.data.Tile

@Composable
internal fun BoxWithConstraintsScope.HomeBoxContent(
    density: Density,
    cellPx: Float,
    app: App,
    tiles: List<Tile>,
    state: State<HomeState>,
    scroll: ScrollState,
    palette: Palette,
    editing: State<Boolean>,
    tick: () -> Unit,
    menu: HomeUi,
    nav: Nav,
    prompt: HomeUi,
    settings: State<Settings>,
) {
    val gap = with(density) { TILE_GAP.toPx() }
    val maxW = constraints.maxWidth.toFloat()
    val innerW = maxW - with(density) { PAGE_MARGIN.toPx() } * 2f
    // Two columns share the inner width around one gap, so an inner width of 1000 px with a 20 px
    // gap gives columns of 490 px.
    val colW = (innerW - gap) / 2f
    val geom = PageGeometry(0, colW, gap, cellPx)
    // Publish the current page geometry to the app.
    SideEffect { if (app.page != geom) app.page = geom }
    val packed = pack(tiles) { footprintOf(it, state.value, geom) }
    val colUnit = colW + gap
    // Each row takes one column width plus a gap, which keeps cells square; three rows at 490 px
    // with 20 px gaps give 1530 px.
    val totalH = (packed.rowsUsed * colUnit).coerceAtLeast(0f)

    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        Box(
            Modifier
                .padding(horizontal = PAGE_MARGIN)
                .fillMaxWidth()
                .height(with(density) { totalH.toDp() }),
        ) {
            packed.placed.forEachIndexed { index, placed ->
                val item = placed.item
                val w = if (placed.wide) innerW else colW
                // A tile spanning two rows is 2 × 490 + 20 = 1000 px tall, the same as a wide
                // tile's width.
                val h = placed.rows * colW + (placed.rows - 1) * gap
                // Keying by id keeps each tile's produced icon colour attached to that tile when
                // the order changes.
                key(item.id) {
                    // Derive the colour from the app icon only while icon tiles
                    // are on and no colour is set for this tile.
                    val wantIcon = palette.iconTiles && item is AppTile
                        && state.value.colors[item.id] == null
                    // Starts as null and restarts whenever the item or wantIcon changes, so the
                    // palette colour shows until the icon colour has loaded.
                    val iconColor by produceState<Color?>(
                        null,
                        item,
                        wantIcon,
                    ) {
                        fromIconColor(wantIcon, item, app)
                    }
                    val base = iconColor
                        ?: palette.tile(state.value.colors[item.id] ?: index)
                    // Wide tiles always start at the left edge and span the full inner width.
                    val x = if (placed.wide) 0f else placed.col * colUnit
                    val y = placed.row * colUnit
                    TileFrame(x, y, w, h, base, editing.value, iconTinted = wantIcon && iconColor != null,
                        onLongPress = { tick(); menu.menu = HomeMenu.ForTile(item) }) {
                        TileContent(item, app, nav, placed, state, menu, tick, prompt, settings)
                    }
                }
            }
        }
        Spacer(Modifier.height(96.dp))
    }
}
