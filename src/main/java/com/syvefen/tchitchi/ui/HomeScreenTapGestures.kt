/*
 * Reacts only to long presses, each calling homeScreenEdit with tick and app plus a callback that
 * resets the menu to HomeMenu.Empty.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.syvefen.tchitchi.App

internal suspend fun PointerInputScope.homeScreenTapGestures(menu: HomeUi, tick: () -> Unit, app: App) {
    detectTapGestures(onLongPress = { _ ->
        homeScreenEdit(tick, app, { setMenu(menu, HomeMenu.Empty) })
    })
}
