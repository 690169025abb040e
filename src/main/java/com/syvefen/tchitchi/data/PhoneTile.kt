/*
 * Serializable Tile subtype, tagged "phone" in polymorphic output, whose id defaults to newId().
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("phone")
data class PhoneTile(override val id: String = newId()) : Tile()
