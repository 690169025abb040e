package com.syvefen.tchitchi.ui

/** One entry in a menu. */
data class MenuItem(val label: String, val secondary: String? = null, val action: () -> Unit)
