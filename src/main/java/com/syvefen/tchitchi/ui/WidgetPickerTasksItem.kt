/*
 * Builds a lazy-list row that labels the tasks widget from string resources and, when tapped,
 * moves navigation to Screen.TasksSetup with null.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.R

internal fun WidgetPickerTasksItem(nav: Nav): @Composable LazyItemScope.() -> Unit = {
    TextRow(
        title = stringResource(R.string.widget_tasks),
        desc = stringResource(R.string.widget_tasks_desc),
        onClick = {
            nav.replace(Screen.TasksSetup(null))
        },
    )
}
