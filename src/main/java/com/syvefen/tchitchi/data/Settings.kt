package com.syvefen.tchitchi.data

/** Global appearance + behaviour settings. */
data class Settings(
    val theme: String = "mosaic",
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
