/*
 * Decodes a photo from a content URI string into a Compose bitmap, or null on any failure.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Reads the photo at the URI [photo] as an [ImageBitmap], or null if it can't be read. */
internal fun loadFaceBitmap(context: Context, photo: String): ImageBitmap? =
    runCatching {
        // A missing stream, undecodable data or a thrown error all yield null, and use closes the
        // stream.
        context.contentResolver.openInputStream(Uri.parse(photo))
            ?.use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }.getOrNull()
