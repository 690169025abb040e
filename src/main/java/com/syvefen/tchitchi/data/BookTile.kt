/*
 * Serializable tile stored under the type name "book", carrying only its id.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("book")
data class BookTile(
    override val id: String = newId(),
) : Tile()
