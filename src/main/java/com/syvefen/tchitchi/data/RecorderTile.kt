/*
 * Declares the "recorder" tile, which holds nothing but its id.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("recorder")
data class RecorderTile(override val id: String = newId()) : Tile()
