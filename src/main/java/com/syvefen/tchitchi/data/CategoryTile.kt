/*
 * Declares the "category" tile: a named, ordered list of apps.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("category")
data class CategoryTile(
    override val id: String = newId(),
    val name: String,
    val apps: List<AppRef> = emptyList(),
) : Tile()
