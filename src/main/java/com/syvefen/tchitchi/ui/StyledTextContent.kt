/*
 * Wraps a call to StyledText as a composable function. The text and style arguments are fixed at
 * construction, and each invoke draws them again.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

// Holds the captured arguments and forwards them to StyledText.
class StyledTextContent(
    val text: String,
    val modifier: Modifier,
    val color: Color,
    val fontSize: TextUnit,
    val maxLines: Int,
    val textAlign: TextAlign,
    val letterSpacing: Float,
    val fontWeight: FontWeight,
) {

    @Composable
    operator fun invoke() {
        StyledText(text, modifier, color, fontSize, maxLines, textAlign, letterSpacing, fontWeight)
    }
}
