/*
 * Declares the default theme name, visible only inside this module.
 */
package com.syvefen.tchitchi.data

internal const val DEFAULT_THEME = "mosaic"
