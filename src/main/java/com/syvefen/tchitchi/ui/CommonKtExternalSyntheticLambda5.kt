/*
 * Wraps a call to restartStyledText as a two-argument function. The text and style arguments are
 * fixed at construction, and each invoke supplies a Composer and an Int of flags.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

// Holds the captured arguments and forwards them together with the composer and its flags.
class CommonKtExternalSyntheticLambda5(
    val text: String,
    val modifier: Modifier,
    val color: Long,
    val fontSize: Long,
    val maxLines: Int,
    val textAlign: Int,
    val letterSpacing: Float,
    val fontWeight: FontWeight,
    val changed: Int,
    val defaults: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, changedFlags: Any?): Any? {
        // Both casts throw ClassCastException unless the caller passes a Composer and an Int. The
        // stored changed and defaults values are passed ahead of them unchanged.
        return restartStyledText(text, modifier, color, fontSize, maxLines, textAlign, letterSpacing, fontWeight, changed, defaults, composer as Composer, changedFlags as Int)
    }
}
