package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

/** Global appearance + behaviour settings. */
@Serializable
data class Settings(
    val theme: String = DEFAULT_THEME,
    val font: FontChoice = FontChoice.METRO,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val swipeDownNotifications: Boolean = true,
    val showStatusBar: Boolean = true,
    val haptics: Boolean = true,
    val autoRotate: Boolean = false,
    val doubleTapShortcuts: Boolean = false,
    val showGridBar: Boolean = true,
    val directoryOn: Boolean = false,
    val directoryKey: String = "",
)
