package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A person you can call. [photo] is empty when the contact has no photo.
 */
@Serializable
@SerialName("contact")
data class ContactTile(
    override val id: String = newId(),
    val name: String,
    val number: String,
    val photo: String = "",
) : Tile()
