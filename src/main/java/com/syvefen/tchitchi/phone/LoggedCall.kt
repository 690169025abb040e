/*
 * Immutable call-log entry; listed defaults to false.
 */
package com.syvefen.tchitchi.phone

data class LoggedCall(
    val id: Long,
    val number: String,
    val name: String,
    val photo: String,
    val type: Int,
    val time: Long,
    val listed: Boolean = false,
)
