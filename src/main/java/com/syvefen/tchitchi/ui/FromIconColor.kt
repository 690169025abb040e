/*
 * Fills a produceState value with a tile's color, computed on the default dispatcher so the lookup
 * stays off the calling thread.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.Color

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.Tile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Color?>.fromIconColor(lit: Boolean, tile: Tile, app: App) {
    // Unlit or non-app tiles yield null without any lookup.
    value = if (!lit || tile !is AppTile) null else withContext(Dispatchers.Default) {
        app.apps.tileColor(tile.app)?.let { Color(it) }
    }
}
