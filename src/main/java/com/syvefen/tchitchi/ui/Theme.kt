/*
 * Picks readable text colours by WCAG contrast and turns the user's Settings into the colours,
 * typography and haptics flag that composables read through composition locals. ReaderTheme
 * resolves the palette by id, maps the font choice to a family and weight and the text size to sp,
 * then provides all of these to its content. tileTextStyle and rowPadH read those locals back, so
 * they reflect the settings only when called inside ReaderTheme. ReaderTheme does not provide
 * LocalPadH or LocalTileHeight, so descendants see their defaults unless another provider sets
 * them.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.Align
import com.syvefen.tchitchi.data.FontChoice
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.data.TextSize

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Linéarisation sRGB d'un canal (WCAG). */
private fun Color.channel(v: Float): Float =
    if (v <= 0.03928f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)

/** Luminance relative selon la formule WCAG. */
fun Color.relativeLuminance(): Float =
    channel(red) * 0.2126f + channel(green) * 0.7152f + channel(blue) * 0.0722f

/** Rapport de contraste WCAG entre deux couleurs. */
fun contrast(a: Color, b: Color): Float {
    // Each luminance lies between 0 for black and 1 for white.
    val la = a.relativeLuminance()
    val lb = b.relativeLuminance()
    // Putting the larger luminance on top makes the result independent of argument order, ranging
    // from 1 to 21; white on black gives (1 + 0.05) / (0 + 0.05) = 21.
    return (max(la, lb) + 0.05f) / (min(la, lb) + 0.05f)
}

/** Blanc s'il est assez lisible (≥ 4.5) ou meilleur que le gris foncé, sinon gris foncé. */
fun onColor(c: Color): Color {
    val white = Color.White
    val dark = Color(0xFF141414)
    // White wins if it reaches 4.5 or simply beats the dark grey; on black, white scores 21 and is
    // kept, while on pure white it scores 1 and the dark grey is returned.
    return if (contrast(white, c) >= 4.5f || contrast(white, c) >= contrast(dark, c)) white else dark
}

/**
 * Pairs a tile background with the text colour chosen by onColor for it.
 */
fun tileColors(c: Color): ReaderColors = ReaderColors(c, onColor(c))

val Selawik = FontFamily(
    Font(R.font.selawik_light, FontWeight.Light),
    Font(R.font.selawik_semilight, FontWeight(350)),
    Font(R.font.selawik_regular, FontWeight.Normal),
    Font(R.font.selawik_semibold, FontWeight.SemiBold),
)

/** Couleurs effectives de la zone de contenu (suivent la teinte de tuile). */
val LocalColors = compositionLocalOf { ReaderColors(Color.Black, Color.White) }
/** Palette du thème (chrome, résolveurs de tuiles, modes codés en dur). */
val LocalPalette = compositionLocalOf { Themes.all.first() }
/**
 * This default matches the METRO font at MEDIUM size with left alignment, so it applies to
 * anything composed outside ReaderTheme.
 */
val LocalTypo = compositionLocalOf {
    ReaderTypography(Selawik, FontWeight(350), 32.sp, leftAlign = true)
}
val LocalHaptics = compositionLocalOf { true }
/** Marge horizontale des rangées. */
val LocalPadH = compositionLocalOf { 24.dp }
/**
 * Null means that no fixed tile height has been provided.
 */
val LocalTileHeight = compositionLocalOf<Dp?> { null }

@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    // An unknown theme id falls back to "mosaic" inside Themes.byId.
    val palette = Themes.byId(settings.theme)
    val colors = ReaderColors(palette.bg, palette.fg)

    val family = when (settings.font) {
        FontChoice.METRO -> Selawik
        FontChoice.SERIF -> FontFamily.Serif
        FontChoice.SANS -> FontFamily.SansSerif
        FontChoice.MONO -> FontFamily.Monospace
    }
    val weight = when (settings.font) {
        // Weight 350 selects the semilight face registered in Selawik.
        FontChoice.METRO -> FontWeight(350)    // entre Light et Regular
        FontChoice.SANS -> FontWeight.Light
        else -> FontWeight.Normal
    }
    val size = when (settings.textSize) {
        TextSize.SMALL -> 28.sp
        TextSize.MEDIUM -> 32.sp
        TextSize.LARGE -> 36.sp
    }

    // leftAlign is true only for Align.LEFT.
    val typo = ReaderTypography(
        family = family,
        weight = weight,
        tile = size,
        leftAlign = settings.align == Align.LEFT,
    )

    // LocalPadH and LocalTileHeight are not provided here, so they keep their defaults.
    CompositionLocalProvider(
        LocalColors provides colors,
        LocalPalette provides palette,
        LocalTypo provides typo,
        LocalHaptics provides settings.haptics,
        content = content,
    )
}

/** Marge horizontale d'une rangée (LocalPadH). */
val rowPadH: Dp
    @Composable get() = LocalPadH.current

/**
 * Le TextStyle des libellés de tuiles : police, graisse, taille, alignement
 * et couleur courants, interlignage à 1,25 fois la taille.
 */
@Composable
fun tileTextStyle(): TextStyle {
    val t = LocalTypo.current
    val c = LocalColors.current
    // Line height scales with the size, so 32.sp text gets 40.sp lines.
    return TextStyle(
        color = c.fg,
        fontSize = t.tile,
        fontWeight = t.weight,
        fontFamily = t.family,
        textAlign = t.textAlign,
        lineHeight = t.tile * 1.25f,
    )
}
