/*
 * Serializable tile stored under the type name "appwidget", pairing an Android widget id with
 * optional sizing fields.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Android app widget tile. When [cells] is not set, [cellCount] uses twice the [height], kept within 2..12. */
@Serializable
@SerialName("appwidget")
data class AppWidgetTile(
    override val id: String = newId(),
    val appWidgetId: Int,
    val height: Int = 2,
    val label: String = "",
    val cells: Int = 0,
    val provider: String = "",
    val rows: Int = 0,
) : Tile() {
    /**
     * Negative cells also fall back to height; height 7 gives 12, and cells 5 gives 5.
     */
    fun cellCount(): Int = if (cells <= 0) (height * 2).coerceIn(2, 12) else cells
}
