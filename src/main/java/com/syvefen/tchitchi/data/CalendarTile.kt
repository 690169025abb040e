/*
 * Declares the "calendar" tile: the calendars it shows (empty = all) and the calendar app it
 * opens (null = the default one).
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("calendar")
data class CalendarTile(
    override val id: String = newId(),
    val calendars: List<Long> = emptyList(),
    val openWith: String? = null,
) : Tile()
