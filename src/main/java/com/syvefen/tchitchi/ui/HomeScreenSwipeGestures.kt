/*
 * Follows the first finger of each gesture until it lifts, marks the gesture horizontal once it
 * passes slop, and on a long enough leftward release calls tick and then homeScreenOpenDrawer.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

/**
 * Swiping left further than [swipeThresholdPx] opens the drawer.
 *
 * A horizontal swipe only counts if it is at least twice as wide as it is tall.
 * A gesture that something else consumed before it was recognised as horizontal
 * is left alone.
 */
internal suspend fun PointerInputScope.homeScreenSwipeGestures(swipeThresholdPx: Float, tick: () -> Unit, nav: Nav, editing: State<Boolean>, askDrawer: MutableState<Boolean>) {
    awaitEachGesture {
        // The Final pass runs after other handlers, so any consumption they did is visible to the
        // blocked check below.
        val down = awaitFirstDown(false, PointerEventPass.Final)
        val slop = viewConfiguration.touchSlop
        var blocked = false
        var horizontal = false
        var dx = 0f
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            // If the tracked pointer is missing from an event, the gesture ends without opening
            // anything.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            dx = change.position.x - down.position.x
            val dy = change.position.y - down.position.y
            if (!horizontal && change.isConsumed) blocked = true
            if (!blocked && !horizontal && abs(dx) > slop && abs(dx) > 2f * abs(dy)) horizontal = true
            if (horizontal) change.consume()
            if (!change.pressed) break
        }
        // With a 100 px threshold, dx = -150 opens the drawer; dx = -80 or +150 does not.
        if (horizontal && abs(dx) > swipeThresholdPx && dx < 0f) {
            tick()
            homeScreenOpenDrawer(nav, editing, askDrawer)
        }
    }
}
