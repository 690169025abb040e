/*
 * Shows the installed-app list either as the drawer or as a single- or multi-select picker, with a
 * search field, a lazy list of rows, and overlay dialogs. Four nullable state holders (menuFor,
 * shortcutsFor, renameFor, addToCategoryFor) each mean "show this dialog for this entry" when
 * non-null. The long-press menu sets the other three, and each dialog clears its own holder when
 * dismissed. All state is owned by the caller; the class only reads and writes it during
 * composition and in click handlers.
 */
package com.syvefen.tchitchi.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.apps.AppEntry
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.Grid
import com.syvefen.tchitchi.data.HomeState

class AppsScreenBody(
    private val mode: PickMode,
    private val selected: MutableState<Set<AppRef>>,
    private val nav: Nav,
    private val all: State<List<AppEntry>>,
    private val focus: FocusRequester,
    private val visible: List<Pair<AppEntry, String>>,
    private val app: App,
    private val tick: () -> Unit,
    private val queryState: MutableState<String>,
    private val menuFor: MutableState<AppEntry?>,
    private val hiddenKeys: Set<String>,
    private val home: State<HomeState>,
    private val activity: Activity?,
    private val shortcutsFor: MutableState<AppEntry?>,
    private val addToCategoryFor: MutableState<AppEntry?>,
    private val renameFor: MutableState<AppEntry?>) {
@Composable
fun Content() {
    val multi = mode as? PickMode.Multi
    // In multi mode the title becomes a counted hint once anything is chosen, e.g. three selected
    // apps format the hint with 3.
    val title = when (mode) {
        is PickMode.Drawer -> stringResource(R.string.drawer_title)
        is PickMode.Single -> stringResource(R.string.picker_title_single)
        is PickMode.Multi ->
            if (selected.value.isEmpty()) stringResource(R.string.picker_title_multi)
            else stringResource(R.string.picker_hint_multi, selected.value.size)
    }
    Column(
        Modifier
            .fillMaxSize()
    ) {
        // The Done action exists only in multi mode. With an empty selection it does nothing, so
        // onPicked never receives an empty list. The full entry list and the selection are passed
        // to visibleOrderOf to build the result.
        ScreenTitle(title, { nav.pop() }, if (multi != null) stringResource(R.string.action_done) else null, if (multi != null) {
            {
                if (selected.value.isNotEmpty()) {
                    val picked = visibleOrderOf(all.value, selected.value)
                    multi.onPicked(picked)
                }
            }
        } else null)
        // Pressing Go activates the first row of the filtered list. When no row is visible,
        // nothing happens.
        ReaderTextField(queryState.value, { queryState.value = it }, Modifier
            .fillMaxWidth()
            .padding(horizontal = rowPadH, vertical = 12.dp)
            .focusRequester(focus), stringResource(R.string.search), imeAction = ImeAction.Go, onImeAction = { visible.firstOrNull()?.let { activate(mode, app, nav, selected, it.first) } })
        Rule()
        // The empty-state message sits above a LazyColumn that still composes, just with zero
        // items.
        if (visible.isEmpty()) { Small(stringResource(R.string.no_apps), Modifier.padding(rowPadH)) }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Rows are keyed by ref.key so each row keeps its identity as the query filters the
            // list. Compose rejects duplicate keys, so keys must be unique within the list.
            items(visible.size, key = { visible[it].first.ref.key }) { i ->
                AppsScreenItem(visible, i, selected, tick, mode, app, nav, menuFor)
            }
        }
        // This empty box pads the bottom by the navigation bar and keyboard insets, keeping the
        // list's last rows visible.
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars).windowInsetsPadding(WindowInsets.ime))
    }

    menuFor.value?.let { m -> run {
        val homeState = home.value
        // A user rename overrides the app's own label as the menu title.
        val label = homeState.renames[m.ref.key] ?: m.label
        // Add to home is offered only when no AppTile already points at this app.
        val onHome = homeState.allTiles.any { it is AppTile && it.app == m.ref }
        val isHidden = m.ref.key in hiddenKeys
        val items = buildList {
            add(MenuItem(stringResource(R.string.menu_open)) { app.apps.launch(m.ref); nav.home() })
            add(MenuItem(stringResource(R.string.menu_shortcuts)) { shortcutsFor.value = m })
            if (!onHome) add(MenuItem(stringResource(R.string.menu_add_to_home)) { edit(app) { app.store.addTile(AppTile(app = m.ref)) } })
            if (homeState.allTiles.any { it is CategoryTile }) add(MenuItem(stringResource(R.string.menu_add_to_category)) { edit(app) { addToCategoryFor.value = m } })
            homeState.grid?.let { g -> run {
                // Only the first row of the grid (the first columns slots) is checked. For
                // example, with 4 columns and slots [a, null, b, c, …] an empty slot exists.
                val hasFree = (0 until g.columns).any { g.slot(it) == null }
                // The store state is re-read at click time, falling back to a default Grid. The
                // app goes into the first empty slot of row one; if that row has filled meanwhile,
                // nothing changes.
                if (hasFree) add(MenuItem(stringResource(R.string.menu_add_grid)) { edit(app) { val s = app.store.state.value; val gr = s.grid ?: Grid(); val slot = (0 until gr.columns).firstOrNull { gr.slot(it) == null }; if (slot != null) app.store.setGrid(gr.withSlot(slot, m.ref)) } })
            } }
            add(MenuItem(stringResource(R.string.menu_rename)) { edit(app) { renameFor.value = m } })
            // This toggles the hidden flag using the value captured when the menu was composed.
            add(MenuItem(if (isHidden) stringResource(R.string.menu_unhide) else stringResource(R.string.menu_hide)) { edit(app) { app.store.setHidden(m.ref, !isHidden) } })
            add(MenuItem(stringResource(R.string.menu_app_info)) { app.apps.openAppInfo(m.ref) })
            // Uninstall is offered only for non-system apps, and only when an Activity is
            // available to start it.
            if (!m.isSystem && activity != null) add(MenuItem(stringResource(R.string.menu_uninstall)) { edit(app) { app.apps.uninstall(activity, m.ref) } })
        }
        TextMenu(title = label, items = items, onDismiss = { menuFor.value = null })
    } }

    shortcutsFor.value?.let { m -> run {
        ShortcutsMenu(app, m.ref, home.value.renames[m.ref.key] ?: m.label, onDismiss = { shortcutsFor.value = null })
    } }

    renameFor.value?.let { m -> run {
        // Confirming the original label passes null, which clears the override instead of storing
        // a copy.
        TextPrompt(stringResource(R.string.menu_rename), home.value.renames[m.ref.key] ?: m.label, onDone = { text -> app.store.rename(m.ref, if (text == m.label) null else text); renameFor.value = null }, onCancel = { renameFor.value = null })
    } }

    addToCategoryFor.value?.let { m -> run {
        val cats = home.value.allTiles.filterIsInstance<CategoryTile>()
        // Each category becomes one item. Picking a category that already contains the app leaves
        // it unchanged.
        val catItems = cats.map { c -> MenuItem(c.name) { if (m.ref !in c.apps) app.store.replaceTile(c.copy(apps = c.apps + m.ref)) } }
        TextMenu(stringResource(R.string.menu_add_to_category), catItems, onDismiss = { addToCategoryFor.value = null })
    } }
}
}
