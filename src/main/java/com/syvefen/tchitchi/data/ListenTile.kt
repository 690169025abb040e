/*
 * Declares the "listen" tile, which holds nothing but its id.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("listen")
data class ListenTile(override val id: String = newId()) : Tile()
