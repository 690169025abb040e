/*
 * Renders an app icon in two colours: each pixel's lightness picks a mix between the background
 * and the foreground colour, and its transparency is kept, so any icon reads as one glyph in the
 * theme's colours.
 */
package com.syvefen.tchitchi.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

object MonoIcon {
    /** [drawable] at [px] × [px], light parts in [fg], dark parts in [bg] (both ARGB). */
    fun render(drawable: Drawable, px: Int, fg: Int, bg: Int): ImageBitmap {
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        (drawable.constantState?.newDrawable()?.mutate() ?: drawable).apply {
            setBounds(0, 0, px, px)
            draw(Canvas(bmp))
        }
        val pixels = IntArray(px * px)
        bmp.getPixels(pixels, 0, px, 0, 0, px, px)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Rec. 601 luma, 0..255.
            val luma = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            pixels[i] = (p and 0xFF000000.toInt()) or (mix(bg, fg, luma) and 0x00FFFFFF)
        }
        bmp.setPixels(pixels, 0, px, 0, 0, px, px)
        return bmp.asImageBitmap()
    }

    /** [a] to [b] by [t] / 255, channel by channel. */
    private fun mix(a: Int, b: Int, t: Int): Int {
        fun ch(shift: Int) = ((a shr shift and 0xFF) * (255 - t) + (b shr shift and 0xFF) * t) / 255 shl shift
        return ch(16) or ch(8) or ch(0)
    }
}
