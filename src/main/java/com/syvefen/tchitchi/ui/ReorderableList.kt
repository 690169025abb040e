/*
 * A list of text rows that a long press picks up and a drag moves. While a row is dragged it
 * follows the finger and swaps places with a neighbour once it has moved past half of that
 * neighbour's height; on release the new order is handed to onReorder (only when it changed).
 * A tap on a row runs onTap when one is given.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.zIndex

@Composable
fun <T> ReorderableList(
    items: List<T>,
    keyOf: (T) -> String,
    labelOf: (T) -> String,
    onReorder: (List<T>) -> Unit,
    modifier: Modifier = Modifier,
    onTap: ((T) -> Unit)? = null,
) {
    // The shown order; a new items list (the store changed) starts it over.
    val order = remember(items) { items.toMutableStateList() }
    var dragged by remember { mutableStateOf<String?>(null) }
    var offset by remember { mutableFloatStateOf(0f) }
    Column(modifier.verticalScroll(rememberScrollState())) {
        order.forEach { item ->
            val k = keyOf(item)
            key(k) {
                var height by remember { mutableFloatStateOf(1f) }
                val moving = dragged == k
                TextRow(
                    labelOf(item),
                    Modifier
                        .onSizeChanged { height = it.height.toFloat() }
                        .zIndex(if (moving) 1f else 0f)
                        .graphicsLayer { translationY = if (moving) offset else 0f }
                        .pointerInput(k, items) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = { dragged = k; offset = 0f },
                                onDrag = { change, amount ->
                                    change.consume()
                                    offset += amount.y
                                    val i = order.indexOfFirst { keyOf(it) == k }
                                    val j = when {
                                        offset > height / 2 && i < order.lastIndex -> i + 1
                                        offset < -height / 2 && i > 0 -> i - 1
                                        else -> i
                                    }
                                    if (j != i) {
                                        order.add(j, order.removeAt(i))
                                        offset -= (j - i) * height
                                    }
                                },
                                onDragEnd = {
                                    dragged = null
                                    if (order.toList() != items) onReorder(order.toList())
                                },
                                onDragCancel = { dragged = null },
                            )
                        },
                    selected = moving,
                    onClick = onTap?.let { tap -> { tap(item) } },
                )
            }
        }
    }
}
