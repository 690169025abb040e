package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("messages")
data class MessagesTile(
    override val id: String = newId(),
    val rows: Int = 2,
) : Tile()
