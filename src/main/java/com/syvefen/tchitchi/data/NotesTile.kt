/*
 * Declares a serializable notes tile carrying only its generated id.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("notes")
data class NotesTile(
    override val id: String = newId(),
) : Tile()
