/*
 * Gives a composable a press-and-tilt effect: a pointer handler writes target angles and a pressed
 * flag into remembered state, and a graphics layer draws their animated values, leaning and
 * shrinking the element during a gesture.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/**
 * composed gives each element its own state, and one 110 ms tween drives tilt and sink together.
 */
private fun Modifier.tilt(): Modifier = composed {
    val rx = remember { mutableStateOf(0f) }
    val ry = remember { mutableStateOf(0f) }
    val down = remember { mutableStateOf(false) }
    val spec = tween<Float>(110)
    val rxA by animateFloatAsState(rx.value, spec, label = "rx")
    val ryA by animateFloatAsState(ry.value, spec, label = "ry")
    val scale by animateFloatAsState(if (down.value) 0.96f else 1f, spec, label = "sink")
    this.pointerInput(Unit) {
        awaitEachGesture {
            // Lean the tile towards the touched point.
            fun lean(position: Offset) {
                // coerceAtLeast(1f) prevents division by zero for a zero-sized layout.
                val w = size.width.toFloat().coerceAtLeast(1f)
                val h = size.height.toFloat().coerceAtLeast(1f)
                // Maps the touch to -8..8 degrees: x = 0 gives ry = -8, the centre 0, the right
                // edge 8; y is negated, so y = 0 gives rx = 8.
                ry.value = (position.x / w - 0.5f) * 2f * 8f
                rx.value = -(position.y / h - 0.5f) * 2f * 8f
            }
            val first = awaitFirstDown(requireUnconsumed = false)
            down.value = true
            lean(first.position)
            // Follows the first pressed pointer until every pointer lifts, then resets the targets
            // to flat.
            do {
                val event = awaitPointerEvent()
                event.changes.firstOrNull { it.pressed }?.let { lean(it.position) }
            } while (event.changes.any { it.pressed })
            down.value = false
            rx.value = 0f
            ry.value = 0f
        }
    }.graphicsLayer {
        rotationX = rxA
        rotationY = ryA
        scaleX *= scale
        scaleY *= scale
        // Push the camera back to soften the perspective.
        cameraDistance = 14f * density
    }
}
