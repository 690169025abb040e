/*
 * Packs the arguments of one composable call into a function of a Composer and a change mask, so
 * the call can be stored and run later.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composer
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.Tile
import kotlin.jvm.functions.Function2

internal class HomeLambda18(val tile: Tile, val app: App, val state: HomeState, val nav: Nav, val editing: Boolean, val onTick: () -> Unit, val onLeft: (Tile) -> Unit, val onRight: (Tile) -> Unit, val onAction: (Tile, Boolean) -> Unit, val drawer: Boolean, val onSelect: (String?) -> Unit, val index: Int, val count: Int, val slot: Int) : Function2<Composer, Int, Any?> {
    /**
     * Forwards every captured value to homeLambda18 in declaration order, with the Composer and
     * changed mask last.
     */
    override fun invoke(c: Composer, changed: Int): Any? = homeLambda18(tile, app, state, nav, editing, onTick, onLeft, onRight, onAction, drawer, onSelect, index, count, slot, c, changed)
}
