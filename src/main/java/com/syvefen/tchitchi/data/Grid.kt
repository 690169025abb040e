/*
 * The bar of app slots under the home pages: [columns] slots, each an app or empty (null).
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

@Serializable
data class Grid(val columns: Int = 4, val slots: List<AppRef?> = emptyList()) {
    fun slot(i: Int): AppRef? = slots.getOrNull(i)

    /** Fills the slot list with empty slots up to [i] when it is shorter. */
    fun withSlot(i: Int, ref: AppRef?): Grid =
        copy(slots = List(maxOf(slots.size, i + 1)) { if (it == i) ref else slot(it) })
}
