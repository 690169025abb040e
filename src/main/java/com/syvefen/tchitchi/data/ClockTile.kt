/*
 * A Tile with no data beyond its id, which defaults to newId().
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under the type name "clock" when serialized as a Tile.
 */
@Serializable
@SerialName("clock")
data class ClockTile(override val id: String = newId()) : Tile()
