/*
 * One extra home page after the first: its tiles in order.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

@Serializable
data class HomePage(val tiles: List<Tile> = emptyList())
