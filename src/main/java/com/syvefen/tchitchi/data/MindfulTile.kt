/*
 * Defines a serializable tile whose mode and two minute-valued settings all have defaults.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("mindful")
data class MindfulTile(
    override val id: String = newId(),
    val mode: String = "both",
    val intervalMin: Int = 10,
    val durationMin: Int = 20,
) : Tile()
