/*
 * Declares the "tasks" tile, showing one task list of the tasks app by its id and title.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tasks")
data class TasksTile(
    override val id: String = newId(),
    val listId: Long = -1,
    val listTitle: String = "",
) : Tile()
