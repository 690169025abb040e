/*
 * Describes a colour theme whose tile colours repeat by index.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.ui.graphics.Color

/**
 * Fixed colour palette. [tile] cycles through [tiles]; [accent] is the first tile colour.
 */
data class Palette(
    val id: String,
    val name: Int,
    val bg: Color,
    val fg: Color,
    val tiles: List<Color>,
    val iconTiles: Boolean = false,
) {
    /**
     * Double modulo maps negative indexes into range: with 4 tiles, i = -1 gives 3.
     */
    fun tile(i: Int): Color = tiles[((i % tiles.size) + tiles.size) % tiles.size]
    val accent: Color get() = tiles.first()
}
