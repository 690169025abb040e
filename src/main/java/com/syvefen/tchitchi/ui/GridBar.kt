/*
 * Composables that lay out a bar of app slots from a Grid and turn app icons into bitmaps away
 * from the main thread. GridBar walks the grid's columns and gives each slot its own gesture
 * modifier. For each filled slot it swaps the local colours for that slot's palette tile before
 * drawing the icon. Both icon composables fetch the drawable through app.apps.icon on the Default
 * dispatcher inside produceState. TileAppIcon only routes to one of them.
 */
package com.syvefen.tchitchi.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.apps.MonoIcon
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.Grid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A row of the grid's columns as equal square slots. An empty slot is outlined and shows a "+";
 * a filled slot shows the app's mono icon on its palette tile.
 * When [onDoubleTap] is given, a filled slot launches the app on tap, calls [onLongPress] on long
 * press and [onDoubleTap] on double tap. Otherwise a tap launches the app (or, for an empty slot,
 * calls [onLongPress]) and a long press calls [onLongPress].
 */
@Composable
fun GridBar(grid: Grid, app: App, onLongPress: (slot: Int) -> Unit, onDoubleTap: ((AppRef) -> Unit)? = null) {
    val c = LocalColors.current
    val pal = LocalPalette.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = PAGE_MARGIN, top = 0.dp, end = PAGE_MARGIN, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Slot indices run from 0 to columns minus one, and a null from grid.slot marks an
            // empty slot.
            for (i in 0 until grid.columns) {
                val ref = grid.slot(i)
                // detectTapGestures is keyed on ref and i, so the gesture detector restarts when a
                // slot's app or position changes; because onDoubleTap is supplied, a single tap
                // only fires after the double-tap timeout passes.
                val tapMod = if (onDoubleTap != null && ref != null) {
                    Modifier.pointerInput(ref, i) {
                        detectTapGestures(
                            onDoubleTap = { onDoubleTap(ref) },
                            onLongPress = { onLongPress(i) },
                            onTap = { app.apps.launch(ref) }
                        )
                    }
                } else {
                    val interactionSource = MutableInteractionSource()
                    // With indication set to null, presses draw no ripple, and an empty slot
                    // treats a tap and a long press the same way.
                    Modifier.combinedClickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onLongClick = { onLongPress(i) },
                        onClick = { if (ref != null) app.apps.launch(ref) else onLongPress(i) }
                    )
                }
                // weight(1f) splits the row's width evenly after the 8dp gaps, and aspectRatio
                // keeps each slot square: four columns in 328dp of content leave 328 - 3*8 =
                // 304dp, so each slot is 76dp. Tile colours start at pal.tile(1) because the index
                // is i + 1.
                Box(
                    Modifier.weight(1f).aspectRatio(1f)
                        .then(if (ref == null) Modifier.border(1.5.dp, c.rule) else Modifier.background(pal.tile(i + 1)))
                        .then(tapMod),
                    contentAlignment = Alignment.Center
                ) {
                    // MonoAppIcon reads LocalColors, so providing tileColors here makes the icon's
                    // fg and bg match the slot's own tile rather than the page.
                    if (ref == null) T("+", color = c.rule, textAlign = TextAlign.Center)
                    else CompositionLocalProvider(LocalColors provides tileColors(pal.tile(i + 1))) {
                        MonoAppIcon(ref, app, size = 36.dp)
                    }
                }
            }
        }
    }
}

/**
 * The app icon rendered in the current fg/bg colours. The bitmap is built on the Default
 * dispatcher; until it's ready an empty box of the same size is drawn.
 */
@Composable
fun MonoAppIcon(ref: AppRef, app: App, size: Dp) {
    val c = LocalColors.current
    val density = LocalDensity.current
    // Rounding to whole pixels sizes the bitmap: for example, 36dp at density 2.75 gives 99px.
    val px = with(density) { size.roundToPx() }
    val fg = c.fg.toArgb()
    val bg = c.bg.toArgb()
    // A change in ref, fg, bg or px relaunches the producer, but the remembered state is not
    // reset, so the previous bitmap stays on screen until the new one is assigned.
    val bmp by produceState<ImageBitmap?>(null, ref, fg, bg, px) {
        value = withContext(Dispatchers.Default) {
            // When no drawable is found the value becomes null, and the placeholder box is shown.
            val drawable = app.apps.icon(ref) ?: return@withContext null
            // runCatching turns a render failure into null, so a bad icon shows the empty
            // placeholder instead of crashing composition.
            runCatching { MonoIcon.render(drawable, px, fg, bg) }.getOrNull()
        }
    }
    // bmp is a delegated property and cannot be smart-cast, hence the non-null assertion after the
    // check.
    if (bmp != null) Image(bmp!!, contentDescription = null, modifier = Modifier.size(size))
    else Box(Modifier.size(size).height(size))   // placeholder, same size
}

/**
 * The app's full-colour icon at [size]. Same off-main-thread rendering as [MonoAppIcon].
 */
@Composable
fun ColorAppIcon(ref: AppRef, app: App, size: Dp) {
    val density = LocalDensity.current
    val px = with(density) { size.roundToPx() }
    val bmp by produceState<ImageBitmap?>(null, ref, px) {
        value = withContext(Dispatchers.Default) {
            val drawable = app.apps.icon(ref) ?: return@withContext null
            runCatching {
                val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                (drawable.constantState?.newDrawable()?.mutate() ?: drawable).apply {
                    setBounds(0, 0, px, px)
                    draw(Canvas(out))
                }
                out.asImageBitmap()
            }.getOrNull()
        }
    }
    if (bmp != null) Image(bmp!!, contentDescription = null, modifier = Modifier.size(size))
    else Box(Modifier.size(size))
}

/**
 * App icon for a grid tile: the palette's iconTiles setting picks between the full-colour icon
 * and the mono one.
 */
@Composable
fun TileAppIcon(ref: AppRef, app: App, size: Dp) {
    // iconTiles true selects the full-colour icon, and false selects the mono icon in the current
    // colours.
    if (LocalPalette.current.iconTiles) ColorAppIcon(ref, app, size) else MonoAppIcon(ref, app, size)
}
