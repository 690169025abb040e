/*
 * Keeps the home layout (HomeState) as JSON in a file of the app's files dir and publishes it as
 * a StateFlow. Every change goes through update, which writes the file before returning, so a new
 * HomeStore on the same context reads it.
 */
package com.syvefen.tchitchi.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import java.io.File

class HomeStore(context: Context) {
    private val file = File(context.filesDir, "home.json")
    private val _state = MutableStateFlow(load())
    val state: StateFlow<HomeState> = _state

    /** Applies [change] to the current state; an unchanged result writes nothing. */
    @Synchronized
    fun update(change: (HomeState) -> HomeState) {
        val next = change(_state.value)
        if (next == _state.value) return
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(HomeState.serializer(), next))
        tmp.renameTo(file)
        _state.value = next
    }

    /** Appends [tile] to the first page. */
    fun addTile(tile: Tile) = update { it.copy(tiles = it.tiles + tile) }

    /** Puts [tile] in place of the tile with its id, on whichever page that is. */
    fun replaceTile(tile: Tile) = update { s ->
        val page = s.pageOf(tile.id)
        s.withPage(page, s.page(page).map { if (it.id == tile.id) tile else it })
    }

    fun removeTile(id: String) = update { s ->
        val page = s.pageOf(id)
        s.withPage(page, s.page(page).filterNot { it.id == id }).copy(wide = s.wide - id, colors = s.colors - id)
    }

    fun setGrid(grid: Grid?) = update { it.copy(grid = grid) }

    fun setHidden(ref: AppRef, hidden: Boolean) = update { s ->
        s.copy(hidden = if (hidden) s.hidden - ref + ref else s.hidden - ref)
    }

    /** A null [name] goes back to the app's own label. */
    fun rename(ref: AppRef, name: String?) = update { s ->
        s.copy(renames = if (name == null) s.renames - ref.key else s.renames + (ref.key to name))
    }

    /** Drops every app the [drop] test picks from the tiles, categories, grid slots and hidden list. */
    fun purge(drop: (AppRef) -> Boolean) = update { s ->
        fun List<Tile>.purged() = filterNot { it is AppTile && drop(it.app) }
            .map { if (it is CategoryTile) it.copy(apps = it.apps.filterNot(drop)) else it }
        s.copy(
            tiles = s.tiles.purged(),
            morePages = s.morePages.map { it.copy(tiles = it.tiles.purged()) },
            grid = s.grid?.let { g -> g.copy(slots = g.slots.map { r -> r?.takeUnless(drop) }) },
            hidden = s.hidden.filterNot(drop),
        )
    }

    private fun load(): HomeState =
        if (!file.exists()) HomeState()
        else json.decodeFromString(HomeState.serializer(), file.readText())

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
    }
}
