/*
 * Lists the navigation destinations as one closed set: objects take no arguments, and data classes
 * carry the tile id, pick mode or flag their screen needs.
 */
package com.syvefen.tchitchi.ui

/** Navigation destinations. */
sealed class Screen {
    data object Home : Screen()
    data object WidgetPicker : Screen()
    data object Themes : Screen()
    data class Category(val tileId: String) : Screen()
    data class CategoryEdit(val tileId: String) : Screen()
    data class Apps(val mode: PickMode) : Screen()

    data object Settings : Screen()
    data object Arrange : Screen()

    /**
     * The three setup screens take a nullable tileId, unlike Category, CategoryEdit and Agenda.
     */
    data class CalendarSetup(val tileId: String?) : Screen()
    data class TasksSetup(val tileId: String?) : Screen()
    data class MindfulSetup(val tileId: String?) : Screen()
    data class Agenda(val tileId: String) : Screen()
    data object Hidden : Screen()
    /**
     * Because askRole defaults to false, Phone() needs no argument.
     */
    data class Phone(val askRole: Boolean = false) : Screen()
    data object Word : Screen()
    data object Recents : Screen()
    data object Restore : Screen()
}
