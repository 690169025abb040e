/*
 * Renders the tasks tile: the open tasks of its list in the task app, read again whenever tasks
 * change and each time the launcher comes back home. A tap asks for a new task; while the task app
 * is missing or may not be read, the tile says so and a tap opens the tasks setup instead.
 */
package com.syvefen.tchitchi.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rowPadH
import com.syvefen.tchitchi.ui.tileTap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
fun TasksTileView(tile: TasksTile, app: App, nav: Nav, onNewTask: (TasksTile) -> Unit, onLongPress: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val src = remember { TaskSource(context) }
    val changed by app.tasksChanged.collectAsState()
    val ticks by app.homeTicks.collectAsState()
    val installed = remember(ticks) { src.installed() }
    val ready = installed && remember(ticks) { src.granted() }
    // null while reading; a failed read shows the tile offline.
    val tasks by produceState<Result<List<String>>?>(null, tile.listId, ready, changed, ticks) {
        value = if (ready) withContext(Dispatchers.IO) { runCatching { src.openTasks(tile.listId) } } else null
    }
    Column(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .tileTap(onLongPress) { if (ready) onNewTask(tile) else nav.push(Screen.TasksSetup(tile.id)) }
            .padding(horizontal = rowPadH, vertical = 12.dp),
    ) {
        Small(tile.listTitle.ifBlank { stringResource(R.string.widget_tasks) }.lowercase(Locale.ROOT), maxLines = 1)
        val shown = tasks
        val message = when {
            !installed -> R.string.tasks_not_installed
            !ready -> R.string.tasks_setup_needed
            shown == null -> R.string.tasks_loading
            shown.isFailure -> R.string.tasks_offline
            shown.getOrThrow().isEmpty() -> R.string.tasks_none
            else -> null
        }
        if (message != null) T(stringResource(message), fontSize = typo.title, maxLines = 2)
        else shown?.getOrNull()?.forEach { T(it, fontSize = typo.title, maxLines = 1) }
    }
}
