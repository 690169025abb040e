/*
 * Declares the "app" tile, which launches one app.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app")
data class AppTile(
    override val id: String = newId(),
    val app: AppRef,
) : Tile()
