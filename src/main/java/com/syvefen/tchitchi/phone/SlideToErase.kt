/*
 * A list row that slides to the right under the finger, uncovering the erase label behind it.
 * Let go past half its width and erase runs: the row slides out, then back into place, where a row
 * whose item is gone from the list is no longer drawn. Short of half, or when erase only asked for
 * a permission, the row slides back.
 */
package com.syvefen.tchitchi.phone

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.rowPadH
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Wraps [content] in a row that [erase]s when slid away; erase tells whether it went at once. */
@Composable
fun SlideToErase(erase: () -> Boolean, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val slid = remember { Animatable(0f) }
    val width = remember { mutableIntStateOf(0) }
    Box(Modifier.fillMaxWidth().onSizeChanged { width.intValue = it.width }.clipToBounds()) {
        Small(stringResource(R.string.log_erase), Modifier.align(Alignment.CenterStart).padding(horizontal = rowPadH))
        Box(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(slid.value.roundToInt(), 0) }
                .background(LocalColors.current.bg)
                .draggable(
                    rememberDraggableState { d -> scope.launch { slideToEraseDrag(slid, d, width) } },
                    Orientation.Horizontal,
                    onDragStopped = {
                        if (slid.value > width.intValue / 2f && erase()) slid.animateTo(width.intValue.toFloat())
                        slid.animateTo(0f)
                    },
                )
        ) { content() }
    }
}
