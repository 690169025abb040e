/*
 * The Unity Light tile fill used when the palette's iconTiles is on: the tile's colour lit from
 * above, a lighter tone at the top fading to the colour itself at the bottom.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Fills with [color] lit from the top: a quarter of the way to white at the top edge. */
fun Modifier.unityLight(color: Color): Modifier =
    background(Brush.verticalGradient(listOf(lerp(color, Color.White, 0.25f), color)))
