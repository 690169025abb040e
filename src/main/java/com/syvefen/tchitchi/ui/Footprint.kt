package com.syvefen.tchitchi.ui

/** Layout footprint of one grid item. */
data class Footprint(val wide: Boolean, val rows: Int)
