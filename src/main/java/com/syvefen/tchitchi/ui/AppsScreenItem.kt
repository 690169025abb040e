/*
 * Draws the drawer or picker row at the given index of the visible list: a tap activates the app
 * per the PickMode, a long press opens the app menu. In the pickers a hidden app says so.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.apps.AppEntry
import com.syvefen.tchitchi.data.AppRef

@Composable
fun LazyItemScope.AppsScreenItem(
    items: List<Pair<AppEntry, String>>,
    index: Int,
    selected: MutableState<Set<AppRef>>,
    tick: () -> Unit,
    mode: PickMode,
    app: App,
    nav: Nav,
    menuFor: MutableState<AppEntry?>,
) {
    val (entry, label) = items[index]
    Box(
        Modifier.combinedClickable(
            onClick = {
                tick()
                activate(mode, app, nav, selected, entry)
            },
            onLongClick = { menuFor.value = entry },
        )
    ) {
        AppListRow(
            entry.ref,
            app,
            label,
            entry.ref in selected.value,
            if (mode !is PickMode.Drawer && entry.ref in app.store.state.value.hidden) "Hidden" else null,
        )
    }
}
