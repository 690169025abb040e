package com.syvefen.tchitchi.ui

/** One grid page's pixel geometry. */
data class PageGeometry(
    val rows: Int,
    val rowPx: Float,
    val gapPx: Float,
    val cellPx: Float,
)
