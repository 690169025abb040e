/*
 * Sets up the tasks tile step by step: install the task app, grant the launcher its permissions,
 * then choose the list the tile shows. Choosing a list stores it on the tile, or adds a new tile
 * when the screen was opened without one, and goes back.
 */
package com.syvefen.tchitchi.widgets

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the tile, whether the task app is installed and whether both permissions are held, then
 * shows exactly one step: install, grant or choose a list. Only a list choice changes the store,
 * and it also closes the screen.
 */
@Composable
fun TasksSetupScreen(nav: Nav, app: App, tileId: String?) {
    val context = LocalContext.current
    val src = remember { TaskSource(context) }
    // Looked up once, when the screen is first composed. It is null when tileId is null, names no
    // tile, or names a tile that is not a TasksTile; in each of these cases choosing a list adds a
    // new tile instead of replacing one.
    val tile = remember { app.store.state.value.allTiles.firstOrNull { it.id == tileId } as? TasksTile }
    // Checked only once for the screen's life, so installing the app while this screen stays open
    // still shows the install step until the screen is opened again.
    val installed = remember { src.installed() }
    // Kept as state because the lists below are keyed on it: once it turns true they are read.
    var granted by remember { mutableStateOf(src.granted()) }
    // The callback ignores the result map and asks the system again, so granted only turns true
    // when both the read and the write permission are held.
    val grant = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted = src.granted() }
    // null while reading.
    val lists by produceState<List<TaskSource.TaskList>?>(null, granted) {
        // Nothing is read until the app is installed and granted, so lists stays null and shows
        // loading. A failed query becomes an empty list, shown as no lists rather than as an
        // error.
        if (installed && granted) value = withContext(Dispatchers.IO) { runCatching { src.lists() }.getOrDefault(emptyList()) }
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.tasks_setup_title), onBack = { nav.pop() })
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Small(stringResource(R.string.tasks_setup_help), Modifier.padding(horizontal = rowPadH), maxLines = 6)
                // The branch order matters: permissions are only asked once the app is installed,
                // and lists are only shown once both permissions are held.
                when {
                    !installed -> {
                        Small(stringResource(R.string.tasks_not_installed), Modifier.padding(horizontal = rowPadH).padding(top = 12.dp))
                        TextRow(stringResource(R.string.tasks_install), onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, TaskSource.STORE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        })
                    }
                    // Asks for both read and write permissions in one request; the answer arrives
                    // through the callback on the grant launcher.
                    !granted -> TextRow(stringResource(R.string.tasks_grant), onClick = { grant.launch(TaskSource.PERMISSIONS) })
                    else -> {
                        Small(stringResource(R.string.tasks_choose_list), Modifier.padding(horizontal = rowPadH).padding(top = 12.dp))
                        // A local copy lets the when below smart-cast a value read through a state
                        // delegate.
                        val shown = lists
                        when {
                            shown == null -> TextRow(stringResource(R.string.tasks_loading))
                            // With one or more lists, the tile's current list is marked selected
                            // by id. A tap stores the list's id and title, replacing the tile
                            // through a copy or adding a new tile, then goes back.
                            shown.isEmpty() -> TextRow(stringResource(R.string.tasks_no_lists))
                            else -> shown.forEach { list ->
                                TextRow(list.title, selected = tile?.listId == list.id, onClick = {
                                    if (tile != null) app.store.replaceTile(tile.copy(listId = list.id, listTitle = list.title))
                                    else app.store.addTile(TasksTile(listId = list.id, listTitle = list.title))
                                    nav.pop()
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
