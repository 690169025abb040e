/*
 * Shows the installed apps as a searchable list, and a tap launches, picks or toggles an app
 * depending on the PickMode. The app list and the store's state (hidden apps, renames) are
 * collected as Compose state and combined into one remembered, filtered and sorted list of entries
 * paired with their shown labels, which AppsScreenBody draws with its long-press menu. Every store
 * edit goes through app.lock.request (edit) before it reaches the store. visibleOrderOf orders the
 * multi-pick result, and AppListRow draws each row.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.apps.AppEntry
import com.syvefen.tchitchi.data.AppRef
import java.text.Normalizer

/** Lowercases and strips diacritics so searches ignore accents and case. */
private fun String.fold(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

/**
 * Lists the installed apps with a search field; a tap acts on the app according to [mode].
 */
@Composable
fun AppsScreen(nav: Nav, app: App, mode: PickMode) {

    // Can be null; uninstall is only offered when it is found.
    val activity = LocalContext.current.findActivity()
    val all = app.apps.apps.collectAsState()
    val apps by all
    val home = app.store.state.collectAsState()
    val state by home
    val tick = rememberTick()
    val query = remember { mutableStateOf("") }
    val search by query
    // The remember has no keys, so preselected seeds the selection only on first composition;
    // later toggles are never overwritten by it.
    val selected = remember { mutableStateOf<Set<AppRef>>((mode as? PickMode.Multi)?.preselected?.toSet() ?: emptySet()) }
    // Each of these four nullable entries opens its own menu or prompt while it is non-null (see
    // AppsScreenBody), and dismissing it sets it back to null.
    val menuFor = remember { mutableStateOf<AppEntry?>(null) }
    val shortcutsFor = remember { mutableStateOf<AppEntry?>(null) }
    val addToCategoryFor = remember { mutableStateOf<AppEntry?>(null) }
    val renameFor = remember { mutableStateOf<AppEntry?>(null) }
    val focusRequester = remember { FocusRequester() }

    // Filter + sort on fold()ed labels, each paired with its shown (possibly renamed) label.
    // Hidden apps are left out of the drawer only.
    val hiddenKeys = remember(state.hidden) { state.hidden.map { it.key }.toSet() }
    // Recomputed only when a key changes. For example, the query "Cafe" folds to "cafe" and
    // matches a shown label "Café". Package names are lowercased but not folded, and sorting uses
    // the lowercased label rather than the folded one.
    val visible = remember(apps, hiddenKeys, search, state.renames, mode) {
        // Trimming after folding makes a query of only spaces empty, so it shows every entry.
        val q = search.fold().trim()
        apps.asSequence()
            .filter { mode !is PickMode.Drawer || it.ref.key !in hiddenKeys }
            .map { it to (state.renames[it.ref.key] ?: it.label) }
            .filter { (entry, label) -> q.isEmpty() || label.fold().contains(q) || entry.ref.packageName.lowercase().contains(q) }
            .sortedBy { (_, label) -> label.lowercase() }
            .toList()
    }

    BackHandler(onBack = nav::pop)

    // Focus the search field on open, except in the drawer.
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        if (mode !is PickMode.Drawer) focusRequester.requestFocus()
    }

    Page {
        AppsScreenBody(
            mode, selected, nav, all, focusRequester, visible, app, tick, query, menuFor, hiddenKeys, home, activity,
            shortcutsFor, addToCategoryFor, renameFor,
        ).Content()
    }
}

/** Runs an edit once the app lock allows it. */
fun edit(app: App, action: () -> Unit) {
    // This is the single path by which the drawer changes the store.
    app.lock.request(action)
}

/** Acts on an [entry] per [mode]: launch, pick, or toggle in the multi selection. */
fun activate(mode: PickMode, app: App, nav: Nav, selected: MutableState<Set<AppRef>>, entry: AppEntry) {
    when (mode) {
        is PickMode.Multi -> {
            // A new set is assigned instead of mutating the old one, so the state sees a
            // different value and recomposes the rows.
            selected.value =
                if (entry.ref in selected.value) selected.value - entry.ref
                else selected.value + entry.ref
        }
        is PickMode.Single -> mode.onPicked(entry.ref)
        is PickMode.Drawer -> {
            app.apps.launch(entry.ref)
            // After a launch, the navigation goes to home instead of just popping this screen.
            nav.home()
        }
    }
}

/** Orders the picks as they appear in [all]; picks not in it go last. */
fun visibleOrderOf(all: List<AppEntry>, selection: Set<AppRef>): List<AppRef> {
    val order = all.map { it.ref }
    // indexOf is linear, so this costs one scan of order per pick. For example, all [A, B, C] with
    // selection {C, X, A} sorts by 2, MAX and 0, giving [A, C, X].
    return selection.sortedBy { order.indexOf(it).let { index -> if (index < 0) Int.MAX_VALUE else index } }
}

/**
 * Draws one list row: a 60dp accent-colored tile holding a 36dp app icon, then the label on one
 * line with an optional one-line status under it.
 */
@Composable
fun AppListRow(
    ref: AppRef,
    app: App,
    label: String,
    selected: Boolean,
    status: String?,
) {
    val colors = LocalColors.current
    val accent = LocalPalette.current.accent
    // A selected row gets the foreground color at 16% alpha as its background, on top of the check
    // mark added to its label.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.fg.copy(alpha = 0.16f)) else Modifier)
            .padding(horizontal = rowPadH, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(60.dp)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            // Inside the tile only, LocalColors is replaced by colors derived from the accent, so
            // the icon is drawn against the tile rather than the page.
            CompositionLocalProvider(LocalColors provides tileColors(accent)) {
                MonoAppIcon(ref, app, 36.dp)
            }
        }
        Column(Modifier.padding(start = 16.dp).weight(1f)) {
            T(
                (if (selected) "\u2713 " else "") + label,
                fontSize = LocalTypo.current.nav,
                textAlign = TextAlign.Start,
                maxLines = 1,
            )
            if (status != null) {
                Small(status, maxLines = 1)
            }
        }
    }
}
