/*
 * Keeps four edge values, a color, selected and enabled flags, a click handler, inner content and
 * row and column counts, and replays them into homeLambda33 when invoked.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

internal class HomeLambda33(val left: Float, val top: Float, val right: Float, val bottom: Float, val color: Long, val selected: Boolean, val enabled: Boolean, val onClick: () -> Unit, val content: @Composable () -> Unit, val rows: Int, val columns: Int) : Function2<Composer, Int, Any?> {
    override fun invoke(c: Composer, changed: Int): Any? = homeLambda33(left, top, right, bottom, color, selected, enabled, onClick, content, rows, columns, c, changed)
}
