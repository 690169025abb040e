/*
 * Two composable screens for one category tile: one lists its apps for launching, the other
 * renames it, changes which apps it holds and reorders them. Both look the tile up by id in the
 * store's home state on every recomposition, so they redraw whenever the store changes. All edits
 * go through app.store.replaceTile with a copied CategoryTile, and the new state comes back
 * through collectAsState. The list screen pushes the edit screen, and the edit screen pushes the
 * app picker.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.CategoryTile

/**
 * Inside a category: the same app list, scoped to the category.
 */
@Composable
fun CategoryScreen(nav: Nav, app: App, tileId: String) {
    val activity = LocalContext.current.findActivity()
    val home by app.store.state.collectAsState()
    // The safe cast means a tile with this id that is not a CategoryTile is handled the same as a
    // missing one.
    val tile = home.allTiles.firstOrNull { it.id == tileId } as? CategoryTile
    val tick = rememberTick()
    val settings by app.prefs.settings.collectAsState()
    // Long-press menu and shortcuts menu have separate state, so the menu's shortcuts item can
    // open the shortcuts menu for the same app.
    var menuFor by remember { mutableStateOf<AppRef?>(null) }
    var shortcutsFor by remember { mutableStateOf<AppRef?>(null) }
    BackHandler { nav.pop() }

    // If the tile was deleted or is of another type, the screen pops itself and returns early so
    // nothing below reads a null tile.
    if (tile == null) {
        nav.pop()
        return
    }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(
                title = tile.name,
                onBack = { nav.pop() },
                actionLabel = stringResource(R.string.menu_edit),
                onAction = { nav.push(Screen.CategoryEdit(tileId)) },
            )
            // An empty category gets a row that opens the same edit screen as the title action.
            if (tile.apps.isEmpty()) {
                TextRow(
                    title = stringResource(R.string.category_add_apps),
                    onClick = { nav.push(Screen.CategoryEdit(tileId)) },
                )
            }
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
            ) {
                itemsIndexed(tile.apps, key = { _, r -> r.key }) { _, ref ->
                    // Keyed on the ref and the double-tap setting, so the gesture
                    // handlers restart only when one of those changes.
                    val doubleTap = settings.doubleTapShortcuts
                    Box(
                        Modifier.pointerInput(ref, doubleTap) {
                            detectTapGestures(
                                onTap = { app.apps.launch(ref); nav.home() },
                                onLongPress = { tick(); menuFor = ref },
                                onDoubleTap = if (settings.doubleTapShortcuts) { { tick(); shortcutsFor = ref } } else null,
                            )
                        },
                    ) { AppListRow(ref, app, labelFor(home, app, ref), false, null) }
                }
            }
        }
        menuFor?.let { ref ->
            val label = labelFor(home, app, ref)
            TextMenu(
                title = label,
                items = buildList {
                    add(MenuItem(stringResource(R.string.menu_open)) {
                        app.apps.launch(ref); nav.home()
                    })
                    add(MenuItem(stringResource(R.string.menu_shortcuts)) { shortcutsFor = ref })
                    add(MenuItem(stringResource(R.string.menu_remove_from_category)) {
                        app.lock.request {
                            // The copy uses the tile from this composition; the list minus ref
                            // drops only the first matching entry.
                            app.store.replaceTile(tile.copy(apps = tile.apps - ref))
                        }
                    })
                    add(MenuItem(stringResource(R.string.menu_app_info)) {
                        app.apps.openAppInfo(ref)
                    })
                    val e = app.apps.entry(ref)
                    // Uninstall is offered only for a known, non-system app, and only when an
                    // activity is found, because uninstall is given that activity.
                    if (e != null && !e.isSystem && activity != null) {
                        add(MenuItem(stringResource(R.string.menu_uninstall)) {
                            app.lock.request { app.apps.uninstall(activity, ref) }
                        })
                    }
                },
                onDismiss = { menuFor = null },
            )
        }
        shortcutsFor?.let { ref ->
            ShortcutsMenu(app, ref, labelFor(home, app, ref)) { shortcutsFor = null }
        }
    }
}

@Composable
fun CategoryEditScreen(nav: Nav, app: App, tileId: String) {
    val home by app.store.state.collectAsState()
    val tile = home.allTiles.firstOrNull { it.id == tileId } as? CategoryTile
    var renaming by remember { mutableStateOf(false) }
    var removeFor by remember { mutableStateOf<AppRef?>(null) }
    BackHandler { nav.pop() }

    if (tile == null) {
        nav.pop()
        return
    }
    Page {
        val typo = LocalTypo.current
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(title = tile.name, onBack = { nav.pop() })
            TextRow(stringResource(R.string.menu_rename), style = typo.title) { renaming = true }
            TextRow(stringResource(R.string.category_add_apps), style = typo.title) {
                // The picker starts with the category's current apps selected. Its callback pops
                // back first, then reads the store again, so it builds on the latest tile rather
                // than the one captured here.
                nav.push(Screen.Apps(PickMode.Multi(tile.apps) { picked ->
                    nav.pop()
                    val current = app.store.state.value.allTiles
                        .firstOrNull { it.id == tileId } as? CategoryTile
                        ?: return@Multi
                    // Apps already in the category keep their order and new picks go at the end.
                    // Example: current [A, B, C], picked [C, D, A] gives kept [A, C] and appended
                    // [D], so the result is [A, C, D].
                    val kept = current.apps.filter { it in picked }
                    val appended = picked.filter { it !in kept }
                    app.store.replaceTile(current.copy(apps = kept + appended))
                }))
            }
            Rule()
            Small(
                stringResource(R.string.arrange_hint),
                Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
            )
            // A drag replaces the whole apps list with the new order. A tap opens the remove menu
            // instead of launching the app.
            ReorderableList(
                items = tile.apps,
                keyOf = { it.key },
                labelOf = { labelFor(home, app, it) },
                onReorder = { app.store.replaceTile(tile.copy(apps = it)) },
                onTap = { removeFor = it },
                modifier = Modifier.weight(1f),
            )
        }
        // Confirming stores the new name on a copy of the tile and closes the prompt; dismissing
        // only closes it.
        if (renaming) {
            TextPrompt(
                title = stringResource(R.string.category_name_prompt),
                initial = tile.name,
                onDone = {
                    app.store.replaceTile(tile.copy(name = it))
                    renaming = false
                },
                onCancel = { renaming = false },
            )
        }
        removeFor?.let { ref ->
            val label = labelFor(home, app, ref)
            TextMenu(
                title = label,
                items = listOf(
                    MenuItem(stringResource(R.string.menu_remove_from_category)) {
                        // Unlike the list screen, removal here is not passed through
                        // app.lock.request.
                        app.store.replaceTile(tile.copy(apps = tile.apps - ref))
                    },
                ),
                onDismiss = { removeFor = null },
            )
        }
    }
}
