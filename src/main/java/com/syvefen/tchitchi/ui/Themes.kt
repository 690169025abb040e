/*
 * Holds the fixed list of palettes that ReaderTheme and LocalPalette resolve. Each entry is built
 * by p from ARGB Long literals, given in order as background, text and then any number of tile
 * tints, all converted to Compose Colors. The first entry is the default for LocalPalette. byId
 * falls back to the "mosaic" entry, so that id must stay in the list, or first throws
 * NoSuchElementException for an unknown id.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.ui.graphics.Color

import com.syvefen.tchitchi.R

/**
 * Thèmes disponibles : identifiant, libellé, fond, texte et teintes des tuiles.
 */
object Themes {

    /**
     * Color(Long) reads the value as 0xAARRGGBB, and every literal here has alpha FF, so all the
     * colours are opaque.
     */
    private fun Long.toColor(): Color = Color(this)

    /**
     * The trailing vararg collects the tile tints in call order, so a palette may have one tint or
     * many, and that order is kept in the tiles list.
     */
    private fun p(
        id: String,
        nameRes: Int,
        bg: Long,
        fg: Long,
        vararg tiles: Long,
    ) = Palette(
        id = id,
        name = nameRes,
        bg = bg.toColor(),
        fg = fg.toColor(),
        tiles = tiles.map { it.toColor() },
    )

    /**
     * Ids should be unique, because byId returns the first match. Within this list, only "unity"
     * sets iconTiles through copy; the other entries keep Palette's default.
     */
    val all: List<Palette> = listOf(
        p("classic", R.string.theme_classic, 0xFF000000L, 0xFFFFFFFFL,
            0xFF157CAEL),
        p("classic_light", R.string.theme_classic_light, 0xFFFFFFFFL, 0xFF000000L,
            0xFF157CAEL),
        p("mosaic", R.string.theme_mosaic, 0xFF000000L, 0xFFFFFFFFL,
            0xFF157CAEL, 0xFFD80073L, 0xFF2D862DL, 0xFFC2540AL,
            0xFFA200FFL, 0xFFE51400L),
        p("coquette", R.string.theme_coquette, 0xFFF3D9DCL, 0xFF4A1F2BL,
            0xFFD03D57L, 0xFF8E3B55L, 0xFFB8527AL, 0xFFA26370L,
            0xFF6E2A3FL),
        p("militante", R.string.theme_militante, 0xFFF2EEE4L, 0xFF121212L,
            0xFFDF2D19L, 0xFF121212L, 0xFF2F5DA8L, 0xFF2E7D32L,
            0xFF5A5A5AL),
        p("torride", R.string.theme_torride, 0xFF1E0D13L, 0xFFF8E9E6L,
            0xFFDF264CL, 0xFF8C1C3AL, 0xFFD63D13L, 0xFF561A2CL,
            0xFFC2466BL),
        p("nature", R.string.theme_nature, 0xFF2B2A24L, 0xFFF2EFE4L,
            0xFF5B7A45L, 0xFF9B6B28L, 0xFF3A4733L, 0xFF8C5A3CL,
            0xFF657B53L),
        p("lavande", R.string.theme_lavande, 0xFF1F1A2EL, 0xFFF4EFFFL,
            0xFF7761DAL, 0xFF5A4F78L, 0xFF7852FFL, 0xFF3B3352L,
            0xFFB24DA7L),
        p("nordique", R.string.theme_nordique, 0xFF2E3440L, 0xFFECEFF4L,
            0xFF5477A2L, 0xFF397D90L, 0xFF5F7C46L, 0xFFBA545EL,
            0xFFB75A3CL, 0xFF97648DL),
        p("sauge", R.string.theme_sauge, 0xFFD9E0D4L, 0xFF1E2A21L,
            0xFF4C7A5BL, 0xFF2F4F3AL, 0xFF5B7C57L, 0xFF916F35L,
            0xFF5D7B6EL),
        p("terracotta", R.string.theme_terracotta, 0xFFE6D9CCL, 0xFF2B211BL,
            0xFFB85935L, 0xFF8A4B2FL, 0xFFAA6131L, 0xFF5E6B4EL,
            0xFF976E1BL),
        p("unity", R.string.theme_unity, 0xFF2C001EL, 0xFFFFFFFFL,
            0xFFC7410FL, 0xFF772953L, 0xFF6E6A65L, 0xFF77216FL,
            0xFF5E2750L).copy(iconTiles = true),
    )

    /** Thème inconnu : repli sur « mosaic ». */
    fun byId(id: String): Palette = all.firstOrNull { it.id == id } ?: all.first { it.id == "mosaic" }
}
