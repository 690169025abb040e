/*
 * A Tile with no data beyond its id, which defaults to newId().
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the type name "food" when serialized as a Tile.
 */
@Serializable
@SerialName("food")
data class FoodTile(override val id: String = newId()) : Tile()
