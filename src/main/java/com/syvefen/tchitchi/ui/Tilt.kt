/*
 * Gives a composable a press-and-tilt effect: a pointer handler writes target angles and a pressed
 * flag into remembered state, and a graphics layer draws their animated values, leaning and
 * shrinking the element during a gesture.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

/**
 * composed gives each element its own state, and one 110 ms tween drives tilt and sink together.
 */
internal fun Modifier.tilt(): Modifier = composed {
    val rx = remember { mutableStateOf(0f) }
    val ry = remember { mutableStateOf(0f) }
    val down = remember { mutableStateOf(false) }
    val spec = tween<Float>(110)
    val rxA by animateFloatAsState(rx.value, spec, label = "rx")
    val ryA by animateFloatAsState(ry.value, spec, label = "ry")
    val scale by animateFloatAsState(if (down.value) 0.96f else 1f, spec, label = "sink")
    this.pointerInput(Unit) {
        // The press follows tiltGesture: it leans towards the touch and lets go on lift or drag.
        awaitEachGesture { tiltGesture(rx, ry, down) }
    }.graphicsLayer {
        rotationX = rxA
        rotationY = ryA
        scaleX *= scale
        scaleY *= scale
        // Push the camera back to soften the perspective.
        cameraDistance = 14f * density
    }
}
