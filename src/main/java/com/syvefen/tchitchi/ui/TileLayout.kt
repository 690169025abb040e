/*
 * Lays tiles out on a two-column grid of rows and converts pixel geometry into row counts and
 * heights. footprintOf decides for each tile whether it is wide and how many rows it spans. pack
 * then walks the tiles in their given order to assign each a row and column, without reordering to
 * fill gaps. rowsOnPage, rowsFor and rowHeight size pages and widgets from the cell, row and gap
 * pixel values in PageGeometry.
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.PhoneTile
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.data.Tile

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Range les éléments sur deux colonnes : les étroits se suivent deux par rangée,
 * un large commence une nouvelle rangée et en occupe au moins une.
 */
fun <T> pack(items: List<T>, footprint: (T) -> Footprint): Packing<T> {
    // col is the next free column (0 or 1), and row is the current row index.
    val placed = ArrayList<Placed<T>>(items.size)
    var col = 0
    var row = 0
    for (item in items) {
        val fp = footprint(item)
        if (!fp.wide) {
            placed.add(Placed(item, row, col, false, 1))
            // Two narrow items share a row: A goes to (0,0), B to (0,1), and row then advances to
            // 1.
            if (col == 0) {
                col = 1
                continue
            }
            row++
            col = 0
            continue
        }
        // A wide item after a lone narrow one leaves that row's right cell empty and starts on the
        // next row.
        if (col == 1) {
            row++
            col = 0
        }
        // Zero or negative row counts become 1, so every wide item takes space.
        val rows = fp.rows.coerceAtLeast(1)
        placed.add(Placed(item, row, 0, true, rows))
        row += rows
    }
    // A trailing lone narrow item still occupies a row, so three narrow items give 2 rows.
    return Packing(placed, if (col == 1) row + 1 else row)
}

/** Nombre de rangées qui tiennent dans une page (0 si la géométrie est vide). */
fun rowsOnPage(heightPx: Float, columnPx: Float, gapPx: Float): Int {
    // Zero or negative height or column size yields 0 rows.
    if (heightPx <= 0f || columnPx <= 0f) return 0
    // n rows take n*column + (n-1)*gap, so adding one gap to the height solves for n, rounded to
    // the nearest whole number. Height 1000, column 200 and gap 10 give 1010/210 ≈ 4.81, which
    // rounds to 5.
    return ((heightPx + gapPx) / (columnPx + gapPx)).roundToInt().coerceAtLeast(1)
}

/** Rangées nécessaires pour 90 % du contenu, bornées à [1, max]. */
fun rowsFor(contentPx: Float, rowPx: Float, gapPx: Float, max: Int = 4): Int {
    // A zero or negative row height gives 1 row.
    if (rowPx <= 0f) return 1
    // Content 500, row 200 and gap 10 give (450 + 10) / 210 ≈ 2.19, which ceil raises to 3; the
    // result is then clamped to 1..max.
    return ceil((contentPx * 0.9f + gapPx) / (rowPx + gapPx)).toInt().coerceIn(1, max)
}

/**
 * Only apps and categories can be narrow, chosen by their id in home.wide. Contacts and phone are
 * always narrow, and everything else is wide. A widget with a positive row count keeps it;
 * otherwise its rows are sized from its cell count.
 */
fun footprintOf(tile: Tile, home: HomeState, geo: PageGeometry): Footprint = when (tile) {
    is AppTile, is CategoryTile -> Footprint(home.wide.contains(tile.id), 1)
    is MessagesTile -> Footprint(true, tile.rows)
    is RecentTile -> Footprint(true, tile.rows)
    is ContactTile, is PhoneTile -> Footprint(false, 1)
    is AppWidgetTile -> Footprint(
        true,
        if (tile.rows > 0) tile.rows
        else rowsFor(tile.cellCount() * geo.cellPx, geo.rowPx, geo.gapPx),
    )
    else -> Footprint(true, rowsFor(tileCells(tile) * geo.cellPx, geo.rowPx, geo.gapPx))
}

/** Hauteur d'une rangée quand `rows` rangées séparées par `gapPx` remplissent `heightPx`. */
fun rowHeight(heightPx: Float, rows: Int, gapPx: Float): Float =
    if (rows <= 0) 0f else (heightPx + gapPx) / rows - gapPx
