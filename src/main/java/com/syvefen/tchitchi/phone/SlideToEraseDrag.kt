/*
 * Moves an animated slide offset by one drag step, snapping instantly so it tracks the finger.
 */
package com.syvefen.tchitchi.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState

/** A slide-to-erase drag: moves [slid] by the drag delta [d], kept between 0 and [width]. */
internal suspend fun slideToEraseDrag(slid: Animatable<Float, AnimationVector1D>, d: Float, width: MutableIntState) {
    // For example, value 290, d 25 and width 300 give 300.
    slid.snapTo((slid.value + d).coerceIn(0f, width.intValue.toFloat()))
}
