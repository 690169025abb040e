/*
 * Declares the "word" tile, which holds nothing but its id.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("word")
data class WordTile(override val id: String = newId()) : Tile()
