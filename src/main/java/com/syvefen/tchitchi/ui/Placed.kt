package com.syvefen.tchitchi.ui

/** An item with its packed grid position. */
data class Placed<T>(val item: T, val row: Int, val col: Int, val wide: Boolean, val rows: Int)
