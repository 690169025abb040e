/*
 * Bundles font and alignment choices with one base tile size, from which every other text size is
 * scaled.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/** Typography settings and text sizes derived from the tile size. */
data class ReaderTypography(
    val family: FontFamily,
    val weight: FontWeight,
    val tile: TextUnit,
    val leftAlign: Boolean,
) {
    /**
     * A 20.sp tile gives nav 22.sp, small 13.2.sp, title 17.sp, big 42.sp and header 34.sp.
     */
    val nav    get() = tile * 1.10f
    val small  get() = tile * 0.66f
    val title  get() = tile * 0.85f
    val big    get() = tile * 2.10f
    val header get() = tile * 1.70f
    val textAlign get() = if (leftAlign) TextAlign.Start else TextAlign.Center
}
