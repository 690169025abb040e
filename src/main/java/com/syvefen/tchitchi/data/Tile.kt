/*
 * The sealed base of every home tile; kotlinx.serialization tells the kinds apart by their
 * @SerialName, written under "type".
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

@Serializable
sealed class Tile {
    abstract val id: String
}
