/*
 * Places one tile at its packed position and size, filled with its colour, tilting while pressed.
 * The content sees the tile's colours and height through the composition locals.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * A tile's frame at ([x], [y]) px, [w] × [h] px. [iconTinted] tells that [color] came from the
 * app's icon, so the full-colour icon is drawn on it. While [editing], a layer over the content
 * takes the long press and calls [onLongPress], and the content's own taps rest.
 */
@Composable
internal fun TileFrame(
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    color: Color,
    editing: Boolean,
    iconTinted: Boolean,
    onLongPress: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val height = with(density) { h.toDp() }
    Box(
        Modifier
            .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
            .size(with(density) { w.toDp() }, height)
            .tilt()
            .background(color),
    ) {
        CompositionLocalProvider(
            LocalColors provides tileColors(color),
            LocalPalette provides LocalPalette.current.copy(iconTiles = iconTinted),
            LocalTileHeight provides height,
            content = content,
        )
        if (editing) Box(
            Modifier.matchParentSize().combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongPress,
                onClick = {},
            ),
        )
    }
}
