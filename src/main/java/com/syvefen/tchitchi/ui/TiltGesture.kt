/*
 * Tilts a pressed element toward the touch point for as long as the press lasts. It writes the
 * rotations into shared states and resets them on release or drag.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.min

internal suspend fun AwaitPointerEventScope.tiltGesture(
    rx: MutableState<Float>,
    ry: MutableState<Float>,
    pressed: MutableState<Boolean>,
) {
    // Initial pass without requiring an unconsumed down: the press is seen
    // even if another handler consumes it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Clamping to at least one pixel avoids dividing by zero before the element has a size.
    val w = size.width.toFloat().coerceAtLeast(1f)
    val h = size.height.toFloat().coerceAtLeast(1f)
    // Tilt is capped at 14 degrees and shrinks for short, wide elements, so a 400 × 100 element
    // gets min(1, 0.35) × 14 = 4.9 degrees.
    val maxDeg = min(1f, h / w * 1.4f) * 14f
    rx.value = (0.5f - down.position.y / h) * -maxDeg
    ry.value = (down.position.x / w - 0.5f) * maxDeg
    pressed.value = true
    val slop = viewConfiguration.touchSlop
    // Hold the tilt until the pointer lifts or moves beyond the touch slop.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed
            || (change.position - down.position).getDistance() > slop
        ) break
    }
    rx.value = 0f
    ry.value = 0f
    pressed.value = false
}
