/*
 * Only the insert runs on the IO dispatcher; its outcome is handled back on the caller's context.
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.widgets.TaskSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Add a task. It is written straight to the tile's list in the background;
 * when that fails, the same title is handed to this app's own editor instead.
 */
internal suspend fun CoroutineScope.homeScreenAddTask(app: App, src: TaskSource, title: String, prompt: HomePrompt) {
    val done = withContext(Dispatchers.IO) {
        // Any exception, including a failed cast when the prompt is not NewTask, is treated like
        // insert returning false.
        runCatching { src.insert((prompt as HomePrompt.NewTask).tile.listId, title) }.getOrDefault(false)
    }
    if (done) app.tasksChanged.value++ else src.newTaskInApp(title)
}
