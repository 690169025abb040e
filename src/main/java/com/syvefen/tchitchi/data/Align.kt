package com.syvefen.tchitchi.data

/** How the screens align their text. */
enum class Align { LEFT, CENTER }
