/*
 * Renders one contact as a full-size tile. It decodes the contact's stored photo off the main
 * thread and shows it cropped under a dark bottom gradient. With no photo, or when decoding fails,
 * it shows the first letter of the trimmed name instead. A tap calls tick() and then places a call
 * to the tile's number through Contacts, while a long press goes to the caller's callback.
 */
package com.syvefen.tchitchi.widgets

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rememberTick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ContactTileView(tile: ContactTile, onLongPress: () -> Unit) {
    val ctx = LocalContext.current; val typo = LocalTypo.current; val colors = LocalColors.current; val tick = rememberTick()
    // Keyed on tile.photo, so decoding restarts when the photo name changes, and the initial shows
    // until the bitmap arrives. runCatching and the null-safe call turn a missing or undecodable
    // file into null, and an empty photo string skips disk access entirely.
    val photo: ImageBitmap? by produceState<ImageBitmap?>(null, tile.photo) {
        value = if (tile.photo.isNotEmpty()) withContext(Dispatchers.IO) {
            runCatching { BitmapFactory.decodeFile(Contacts.photoFile(ctx, tile.photo).path)?.asImageBitmap() }.getOrNull()
        } else null
    }
    // Remembered so the same source survives recompositions; with indication = null the tile shows
    // no press ripple.
    val interactionSource = remember { MutableInteractionSource() }
    BoxWithConstraints(Modifier.fillMaxSize().combinedClickable(interactionSource = interactionSource, indication = null, onLongClick = onLongPress) { tick(); Contacts.call(ctx, tile.number) }) {
        // photo is a delegated state property, so it is not smart-cast after the null check, hence
        // the !!. Without a photo, the initial is lifted by 10% of the tile's smaller side, e.g.
        // 40dp on a 400x500dp tile.
        if (photo != null) {
            Image(photo!!, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The gradient darkens the lower part so the white name label stays readable over any
            // photo.
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().fillMaxSize(0.45f).background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(0.75f)))))
        } else Box(Modifier.align(Alignment.Center).padding(bottom = minOf(maxWidth, maxHeight) * 0.1f)) {
            // No photo: show the contact's initial instead
            T(tile.name.trim().take(1).uppercase(), fontSize = typo.tile * 2.6f, textAlign = TextAlign.Center, maxLines = 1)
        }
        // The label is drawn last so it sits on top of the photo and gradient. It is white over a
        // photo and uses the theme foreground otherwise.
        T("\u2706 " + tile.name, Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 10.dp, end = 8.dp, bottom = 6.dp),
            fontSize = typo.small, color = if (photo != null) Color.White else colors.fg, textAlign = TextAlign.Start, maxLines = 1)
    }
}
