/*
 * Defines the context menus the home screen can show, each case carrying the tile, app or grid
 * slot it acts on, or none.
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.Tile

sealed class HomeMenu {
    /** Menu for a tile. */
    data class ForTile(val tile: Tile) : HomeMenu()
    /** Shortcuts menu for an app. */
    data class Shortcuts(val ref: AppRef) : HomeMenu()
    /** Menu for a slot in the app grid. */
    data class GridSlot(val index: Int) : HomeMenu()
    /** Menu without a target. */
    data object Empty : HomeMenu()
}
