/*
 * Renders one home-screen tile's content as a composable. It takes the tile, its placement and
 * the shared home UI and states, and each composition reads the current home state and settings
 * before calling TileView. The callbacks handed to TileView only route user actions into the home
 * UI, setting either a tile menu or a shortcuts menu, or a weather, task or mindful-minutes
 * prompt.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.data.Tile

@Composable
internal fun TileContent(
    tile: Tile,
    app: App,
    nav: Nav,
    placed: Placed<Tile>,
    homeState: State<HomeState>,
    menu: HomeUi,
    tick: () -> Unit,
    prompt: HomeUi,
    settings: State<Settings>,
) {
    // The states are read on every composition rather than when the tile is placed, so each run
    // uses the latest home state and settings.
    val state = homeState.value
    // Of the settings, only the double-tap shortcuts value is passed on to TileView.
    val doubleTapShortcuts = settings.value.doubleTapShortcuts
    TileView(
        tile,
        app,
        state,
        nav,
        placed.wide,
        { homeScreenEdit(tick, app) { setMenu(menu, HomeMenu.ForTile(tile)) } },
        { setPrompt(prompt, HomePrompt.WeatherCity(it)) },
        { setPrompt(prompt, HomePrompt.NewTask(it)) },
        { t, which -> setPrompt(prompt, HomePrompt.MindfulMinutes(t, which)) },
        doubleTapShortcuts,
        {
            // tick always runs before the shortcuts menu is set; the edit callback
            // likewise passes tick to homeScreenEdit.
            tick()
            setMenu(menu, HomeMenu.Shortcuts(it))
        },
    )
}
