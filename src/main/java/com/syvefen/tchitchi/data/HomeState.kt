/*
 * Holds a serializable home layout: a first page of tiles plus extra pages, read and replaced by
 * page index.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeState(
    val tiles: List<Tile> = emptyList(),
    val morePages: List<HomePage> = emptyList(),
    val grid: Grid? = null,
    val hidden: List<AppRef> = emptyList(),
    val renames: Map<String, String> = emptyMap(),
    val colors: Map<String, Int> = emptyMap(),
    val wide: List<String> = emptyList(),
    val version: Int = 1,
) {
    /**
     * Page 0 is tiles, so this is at least one.
     */
    val pageCount: Int get() = morePages.size + 1
    val allTiles: List<Tile> get() = tiles + morePages.flatMap { it.tiles }

    fun page(index: Int): List<Tile> =
        when {
            // Negative indexes read page 0; indexes past the last page give an empty list.
            index <= 0 -> tiles
            else -> morePages.getOrNull(index - 1)?.tiles ?: emptyList()
        }

    /**
     * A too-large index returns an unchanged copy.
     */
    fun withPage(index: Int, list: List<Tile>): HomeState =
        if (index <= 0) copy(tiles = list) else copy(morePages = morePages.mapIndexed { i, p -> if (i == index - 1) p.copy(tiles = list) else p })

    fun pageOf(id: String): Int =
        when {
            tiles.any { it.id == id } -> 0
            else -> morePages.indexOfFirst { p -> p.tiles.any { it.id == id } }.takeIf { it >= 0 }?.plus(1) ?: 0
        }
}
