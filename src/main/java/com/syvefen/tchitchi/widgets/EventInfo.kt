/*
 * Immutable event record in which only the location may be null.
 */
package com.syvefen.tchitchi.widgets

data class EventInfo(
    val id: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String?,
)
