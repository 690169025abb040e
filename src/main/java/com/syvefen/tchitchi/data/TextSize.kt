package com.syvefen.tchitchi.data

/** The text sizes the user can choose from. */
enum class TextSize { SMALL, MEDIUM, LARGE }
