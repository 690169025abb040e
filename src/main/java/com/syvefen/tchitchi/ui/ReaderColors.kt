/*
 * Holds a background and foreground color and recomputes its derived tones and darkness flag on
 * every read.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.ui.graphics.Color

/** Background and foreground color pair with derived tones. */
data class ReaderColors(val bg: Color, val fg: Color) {
    val dim          get() = fg.copy(alpha = 0.72f)
    val rule         get() = fg.copy(alpha = 0.30f)
    val isDark: Boolean  get() = bg.relativeLuminance() < 0.2f
}
