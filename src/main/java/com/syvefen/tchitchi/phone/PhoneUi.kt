/*
 * Compose building blocks for the phone screens: large and state buttons, an audio route row, the
 * dialer keypad, a friend's face tile, and a label that sizes itself to its slot. Every tappable
 * tile calls the tick from rememberTick before its handler and is filled through tileColor, so the
 * palette's iconTiles switch restyles all of them together. Text on a filled tile takes the fill's
 * onColor for contrast. FittedT measures the label's longest word and asks fittedSize for the
 * largest step that fits, then draws through T. Face shows a letter or icon tile until a photo
 * bitmap has been decoded on the IO dispatcher, and keeps showing it when there is no photo.
 */
package com.syvefen.tchitchi.phone

import android.telecom.CallAudioState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalPalette
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.noRippleClickable
import com.syvefen.tchitchi.ui.onColor
import com.syvefen.tchitchi.ui.rememberTick
import com.syvefen.tchitchi.ui.unityLight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fixed green and red colours for the call screens.
val callGreen = Color(0xFF1B7A3A)
val callRed = Color(0xFFC62828)

// Draws the tile in the Unity Light style when icon tiles are on, else a
// plain background of [color] — shared by every tappable tile here.
@Composable
fun Modifier.tileColor(color: Color): Modifier =
    if (LocalPalette.current.iconTiles) unityLight(color) else background(color)

// One large button: a tile filled with its own [color] under contrasting
// text, at least [height] tall and [width] wide; the label shrinks to fit
// instead of truncating.
@Composable
fun BigButton(
    text: String, color: Color, modifier: Modifier = Modifier,
    height: Dp = 88.dp, width: Dp = 88.dp,
    onClick: () -> Unit
) {
    // The tick and onClick run in the same tap handler, tick first, so every press is acknowledged
    // before the action runs.
    val tick = rememberTick()
    val t = LocalTypo.current
    Box(
        modifier
            .fillMaxWidth()
            .widthIn(min = width)
            .heightIn(min = height)
            .tileColor(color)
            .noRippleClickable { tick(); onClick() }
            .padding(10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The floor is 80% of the small size, so with small at 20sp the label never goes below
        // 16sp. Because FittedT sizes by the longest word, a two-word label may wrap onto its
        // second line rather than shrink further.
        FittedT(
            text, max = t.tile, min = t.small * 0.8f,
            color = onColor(color), align = TextAlign.Center,
            maxLines = 2, weight = FontWeight.SemiBold
        )
    }
}

// One large outlined state button: filled with [selectedColor] (or the
// accent) when [selected], else with [color] if given. Same default height
// as [BigButton].
@Composable
fun StateButton(
    title: String, subtitle: String?, selected: Boolean, modifier: Modifier = Modifier,
    height: Dp = 88.dp, selectedColor: Color? = null, color: Color? = null, onClick: () -> Unit
) {
    val c = LocalColors.current
    val typo = LocalTypo.current
    val tick = rememberTick()
    // Selected uses selectedColor, falling back to the accent. Unselected uses color, which may be
    // null, and then the button is only outlined. For example, selected=false with color=null
    // gives fill=null.
    val fill = if (selected) selectedColor ?: LocalPalette.current.accent else color
    // Contrast colour of the fill, or the plain foreground when there is no fill, so the text
    // stays readable on both.
    val content = fill?.let { onColor(it) } ?: c.fg
    // The 3dp foreground border comes after tileColor in the chain, so both filled and unfilled
    // buttons keep the same outline.
    val base = if (fill != null) Modifier.tileColor(fill).border(3.dp, c.fg) else Modifier.border(3.dp, c.fg)
    Column(
        modifier
            .heightIn(min = height)
            .then(base)
            .noRippleClickable { tick(); onClick() }
            .padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FittedT(
            title, max = typo.title, min = typo.small * 0.8f,
            color = content, align = TextAlign.Center, maxLines = 2, weight = typo.weight
        )
        // The subtitle goes through plain T on a single line, at the title size, so it never
        // drives the button's fitted size.
        if (subtitle != null) {
            T(
                subtitle, color = content, fontSize = typo.title,
                textAlign = TextAlign.Center, maxLines = 1, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

// Audio route picker: one tile per entry of [routes], the [selected] one
// filled.
@Composable
fun RouteRow(
    routes: List<Int>, selected: Int, modifier: Modifier = Modifier,
    onRoute: (Int) -> Unit
) {
    val c = LocalColors.current
    val typo = LocalTypo.current
    val tick = rememberTick()
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        T(stringResource(R.string.call_sound), color = c.dim, fontSize = typo.small, maxLines = 1)
        // Tiles follow the order of routes, and each gets an equal share of the width left after
        // the label.
        for (route in routes) {
            // Matching is by exact equality, so if selected is not among routes, no tile is
            // filled.
            val on = route == selected
            val tile = Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .then(if (on) Modifier.background(c.fg) else Modifier.border(2.dp, c.fg))
            Box(
                tile.noRippleClickable { tick(); onRoute(route) }.padding(horizontal = 6.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                T(
                    stringResource(routeName(route)), color = if (on) onColor(c.fg) else c.fg,
                    fontSize = typo.small, textAlign = TextAlign.Center, maxLines = 1
                )
            }
        }
    }
}

// The label resource for an audio route bit; anything unknown reads as the
// earpiece.
fun routeName(route: Int): Int = when (route) {
    // Only exact single values are recognised, so a combined value such as 6 falls to the else
    // branch and reads as the earpiece.
    CallAudioState.ROUTE_BLUETOOTH -> R.string.call_route_bluetooth
    CallAudioState.ROUTE_WIRED_HEADSET -> R.string.call_route_headset
    CallAudioState.ROUTE_SPEAKER -> R.string.call_speaker
    else -> R.string.call_route_earpiece
}

// The dialer keypad. Long-pressing 0 enters "+" (international dialling), as
// on a phone keypad.
@Composable
fun Keypad(modifier: Modifier = Modifier, onKeyPressed: (Char) -> Unit) {
    val typo = LocalTypo.current
    val tick = rememberTick()
    val accent = LocalPalette.current.accent
    val keyText = onColor(accent)
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Phone keypad order: 1 2 3 on the top row down to * 0 # at the
        // bottom.
        for (group in listOf("123", "456", "789", "*0#")) {
            // Each row carries weight 1f, so the four rows split the keypad's height equally, and
            // fillMaxHeight makes each key fill its row.
            Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (ch in group) {
                    // Every key takes an equal share of its row.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The interaction source is given no indication, so keys show no ripple, like
                    // the other tiles. Only the 0 key has a long-press handler, and it sends '+'
                    // in place of '0'.
                    val keyTile = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .tileColor(accent)
                        .combinedClickable(
                            interactionSource = interactionSource, indication = null,
                            onLongClick = if (ch == '0') ({ tick(); onKeyPressed('+') }) else null
                        ) { tick(); onKeyPressed(ch) }
                    Box(keyTile, contentAlignment = Alignment.Center) {
                        T(ch.toString(), color = keyText, fontSize = typo.header, textAlign = TextAlign.Center, maxLines = 1)
                        // A small, slightly faded "+" at the bottom of the 0 key hints at its long
                        // press.
                        if (ch == '0') T(
                            "+", modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 2.dp),
                            color = keyText.copy(alpha = 0.8f), fontSize = typo.small, maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

// A friend's photo, or as fallback their first letter (or a call icon) on a
// filled tile. One place for both, so every screen that shows a friend shows
// them the same way.
//
// [color] fills the fallback tile, and the letter takes its contrast colour;
// the accent is used when [color] is null.
@Composable
fun Face(name: String, photo: String, size: Dp, modifier: Modifier = Modifier, color: Color? = null) {
    val context = LocalContext.current
    // Keyed on photo, so a new photo string restarts the load. The state starts at null, which
    // makes the fallback tile show while decoding runs, and a blank photo never starts a decode.
    val bitmap by produceState<ImageBitmap?>(null, photo) {
        // Decode the photo off the main thread.
        value = if (photo.isBlank()) null else
            withContext(Dispatchers.IO) { loadFaceBitmap(context, photo) }
    }
    val loaded = bitmap
    if (loaded == null) {
        val accent = color ?: LocalPalette.current.accent
        // Skips leading digits and symbols: "  +33 Anna" gives 'A', while "+33" gives null and
        // falls back to the call icon.
        val letter = name.trim().firstOrNull { it.isLetter() }
        Box(modifier.size(size).tileColor(accent), contentAlignment = Alignment.Center) {
            if (letter != null) {
                // Scale the big text size with the face, within limits.
                val typo = LocalTypo.current
                // Scaled against a 160dp face: an 80dp face gives 0.5, 120dp gives 0.75, and 320dp
                // would give 2 but is capped at 1.6.
                val scale = (size.value / 160f).coerceIn(0.5f, 1.6f)
                T(letter.uppercase(), color = onColor(accent), fontSize = typo.big * scale, textAlign = TextAlign.Center, maxLines = 1)
            } else {
                // The icon takes 45% of the tile and is tinted with the same contrast colour the
                // letter would use.
                Image(painterResource(R.drawable.ic_call), null, Modifier.size(size * 0.45f), colorFilter = ColorFilter.tint(onColor(accent)))
            }
        }
    } else {
        // Crop fills the whole square, trimming the photo's longer side rather than leaving bars.
        Image(bitmap = loaded, contentDescription = null, modifier = modifier.size(size), contentScale = ContentScale.Crop)
    }
}

// A label made to fill its slot: drawn at the largest size from [max] down
// to [min] at which its longest word (or the whole text, with [whole]) fits
// the available width on one line. The size is measured up front, and the
// label is then drawn as ordinary text.
@Composable
fun FittedT(
    text: String,
    modifier: Modifier = Modifier,
    max: TextUnit,
    min: TextUnit,
    whole: Boolean = false,
    color: Color = LocalColors.current.fg,
    align: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = 1,
    weight: FontWeight = LocalTypo.current.weight
) {
    val t = LocalTypo.current
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // The available width in pixels; measured text widths are in pixels too, so the two
        // compare directly.
        val px = constraints.maxWidth
        // Size only by what must fit: the widest word.
        val longest = if (whole) text else text.split(' ').maxByOrNull { it.length } ?: text

        val style = TextStyle(fontWeight = weight, fontFamily = t.family)
        // The lambda is remembered per style, measurer, word and width, but every call to it still
        // runs a fresh measurement.
        val fits = remember(style, measurer, longest, px) {
            { s: TextUnit ->
                measurer.measure(
                    text = longest, style = style.copy(fontSize = s),
                    softWrap = false, maxLines = 1
                ).size.width <= px
            }
        }
        // Worked out during composition, so it is recomputed on each recomposition at this width.
        val size = fittedSize(max, min, fits)
        // T draws the whole text at the fitted size; maxLines still lets it wrap between
        // words.
        T(text, modifier = Modifier.fillMaxWidth(), fontSize = size, color = color, textAlign = align, maxLines = maxLines, fontWeight = weight)
    }
}

// Steps [max] down by 6% at a time until [fits] accepts it; [min] when no
// size above it does.
internal fun fittedSize(
    max: TextUnit,
    min: TextUnit,
    fits: (TextUnit) -> Boolean
): TextUnit {
    // Starting at 30sp with a 20sp floor, the steps are 30, 28.2, 26.5, 24.9, 23.4, 22.0 and 20.7.
    // The next step, 19.5, ends the loop and returns 20.
    var size = max
    // Only the raw values are compared, so both sizes are taken to be in the same unit. If max is
    // at or below min, fits is never called and min is returned.
    while (size.value > min.value) {
        if (fits(size)) return size
        size *= 0.94f
    }
    // Returned even when min itself would not fit, so the text may then wrap or be clipped by T.
    return min
}
