package com.syvefen.tchitchi.ui

/** Items placed on the grid and the number of rows they take. */
data class Packing<T>(val placed: List<Placed<T>>, val rowsUsed: Int)
