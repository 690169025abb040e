/*
 * Defines the text-input prompts the home screen can open, each case holding what the entered text
 * applies to; being sealed, a when over it can cover every case without an else branch.
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.MindfulTile
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.data.WeatherTile

sealed class HomePrompt {
    data class NewCategory(val apps: List<AppRef>) : HomePrompt()
    /**
     * Holds the app and its name when the prompt opens.
     */
    data class Rename(val ref: AppRef, val current: String) : HomePrompt()
    /** Naming a category tile. */
    data class RenameCategory(val tile: CategoryTile) : HomePrompt()
    /** Typing the city for a weather tile. */
    data class WeatherCity(val tile: WeatherTile) : HomePrompt()
    /** A new task to add to a task-list tile. */
    data class NewTask(val tile: TasksTile) : HomePrompt()
    /** Editing one of the mindful tile's minute settings, selected by [which]. */
    data class MindfulMinutes(val tile: MindfulTile, val which: String) : HomePrompt()
}
