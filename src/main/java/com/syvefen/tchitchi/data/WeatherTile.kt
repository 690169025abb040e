/*
 * Declares the "weather" tile; without a [place] it follows the device's location.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("weather")
data class WeatherTile(
    override val id: String = newId(),
    val place: Place? = null,
) : Tile()
