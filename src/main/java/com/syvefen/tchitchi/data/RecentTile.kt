/*
 * Declares the "recent" tile, storing a package name and a row count defaulting to two.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("recent")
data class RecentTile(
    override val id: String = newId(),
    val packageName: String,
    val rows: Int = 2,
) : Tile()
