/*
 * Renders one home-screen tile as a composable lambda. Construction captures the tile, its
 * placement and the shared delegates, and each invoke reads the current home state and settings
 * before calling TileView. The callbacks handed to TileView only route user actions into the home
 * UI, setting either a tile menu or a shortcuts menu, or a weather, task or mindful-minutes
 * prompt.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.data.Tile

private class TileViewContent(
    private val tile: Tile,
    private val app: App,
    private val nav: Nav,
    private val placed: Placed<Tile>,
    private val stateDelegate: State<HomeState>,
    private val menuDelegate: HomeUi,
    private val tick: () -> Unit,
    private val promptDelegate: HomeUi,
    private val settingsDelegate: State<Settings>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip only when the inputs are unchanged and the composer allows skipping.
        if (changed and 0b11 != 0b10 || !composer.skipping) {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(
                644845098,
                changed,
                -1,
                "com.syvefen.tchitchi.ui.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Home.kt:302)"
            )
            val tile = tile
            val app = app
            // The delegates are read on every invocation rather than at construction, so each run
            // uses the latest home state and settings.
            val state = readHomeState(stateDelegate)
            val nav = nav
            val wide = placed.wide
            val tile1 = tile
            val menu = menuDelegate
            val tick = tick
            val app1 = app
            val prompt = promptDelegate
            val prompt2 = promptDelegate
            val prompt3 = promptDelegate
            // Of the settings, only the double-tap shortcuts value is passed on to TileView.
            val doubleTapShortcuts = readSettings(settingsDelegate).doubleTapShortcuts
            val menu2 = menuDelegate
            TileView(
                tile,
                app,
                state,
                nav,
                wide,
                { editTile(tick, app1) { setMenu(menu, HomeMenu.ForTile(tile1)) } },
                { setPrompt(prompt, HomePrompt.WeatherCity(it)) },
                { setPrompt(prompt2, HomePrompt.NewTask(it)) },
                { t, which -> setPrompt(prompt3, HomePrompt.MindfulMinutes(t, which)) },
                doubleTapShortcuts,
                {
                    // tick always runs before the shortcuts menu is set; the edit callback
                    // likewise passes tick to editTile.
                    tick()
                    setMenu(menu2, HomeMenu.Shortcuts(it))
                },
                composer,
                App.`$stable` shl 3 or (HomeState.`$stable` shl 6),
                0,
                0,
            )
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
