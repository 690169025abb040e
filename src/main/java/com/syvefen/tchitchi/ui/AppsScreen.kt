/*
 * Shows the installed apps as a searchable list, and a tap launches, picks or toggles an app
 * depending on the PickMode. The app list and the store's state (hidden apps, renames) are
 * collected as Compose state and combined into one remembered, filtered and sorted list of entries
 * paired with their shown labels. A long press opens a panel for renaming, moving, hiding or
 * showing the app, or opening its system info page. Every store edit goes through app.lock.request
 * before it reaches the store. visibleOrderOf orders the multi-pick result, and AppListRow draws
 * each row.
 */
package com.syvefen.tchitchi.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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

    // Can be null; it is only used through ?. when starting the app info activity.
    val activity = findActivity(LocalContext.current)
    val apps by app.apps.apps.collectAsState()
    val state by app.store.state.collectAsState()
    val tick = rememberTick()
    var search by remember { mutableStateOf("") }
    // The remember has no keys, so preselected seeds the selection only on first composition;
    // later toggles are never overwritten by it.
    val selected = remember { mutableStateOf<Set<AppRef>>((mode as? PickMode.Multi)?.preselected?.toSet() ?: emptySet()) }
    // Each of these four nullable entries opens its own panel while it is non-null, and the
    // panel's actions set it back to null.
    var contextEntry by remember { mutableStateOf<AppEntry?>(null) }
    var renameEntry by remember { mutableStateOf<AppEntry?>(null) }
    var moveEntry by remember { mutableStateOf<AppEntry?>(null) }
    var infoEntry by remember { mutableStateOf<AppEntry?>(null) }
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

    /** Runs an edit once the app lock allows it. */
    fun edit(action: () -> Unit) {
        // This is the single path by which this screen changes the store.
        app.lock.request(action)
    }

    /** Acts on an [entry] per [mode]: launch, pick, or toggle in the multi selection. */
    fun activate(entry: AppEntry) {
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

    Page {

        Column(Modifier.fillMaxWidth()) {

            BasicTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                singleLine = true,
            )

            if (visible.isEmpty()) {
                // The text depends only on the search field, so with no query an empty list always
                // reads as "No apps installed".
                T(if (search.isEmpty()) "No apps installed" else "No matches", Modifier, LocalTypo.current.nav)
            }

            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Rows are keyed by ref.key so their identity survives filtering and reordering,
                // and LazyColumn requires these keys to be unique within visible.
                items(visible, key = { it.first.ref.key }) { (entry, label) ->
                    Box(
                        Modifier.combinedClickable(
                            onClick = {
                                tick()
                                activate(entry)
                            },
                            onLongClick = { contextEntry = entry },
                        )
                    ) {
                        AppListRow(
                            entry.ref,
                            app,
                            label,
                            entry.ref in selected.value,
                            if (mode !is PickMode.Drawer && entry.ref.key in hiddenKeys) "Hidden" else null,
                        )
                    }
                }
            }

            // Every option clears contextEntry first, so the menu closes before the chosen panel
            // or edit takes over.
            contextEntry?.let { entry ->
                Column(Modifier.fillMaxWidth()) {
                    T("Rename", Modifier.clickable { contextEntry = null; renameEntry = entry }, LocalTypo.current.nav)
                    T("Move App", Modifier.clickable { contextEntry = null; moveEntry = entry }, LocalTypo.current.nav)
                    // The menu offers whichever of show or hide is the opposite of the app's
                    // current hidden state.
                    if (entry.ref.key in hiddenKeys) {
                        T("Show App", Modifier.clickable {
                            contextEntry = null
                            edit { app.store.showApp(entry.ref) }
                        }, LocalTypo.current.nav)
                    } else {
                        T("Hide App", Modifier.clickable {
                            contextEntry = null
                            edit { app.store.hideApp(entry.ref) }
                        }, LocalTypo.current.nav)
                    }
                    T("App Info", Modifier.clickable { contextEntry = null; infoEntry = entry }, LocalTypo.current.nav)
                }
            }

            // The text is remembered with entry as its key, so renaming a different app reseeds
            // the field with that app's current shown name.
            renameEntry?.let { entry ->
                var text by remember(entry) { mutableStateOf(state.renames[entry.ref.key] ?: entry.label) }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(text, { text = it }, Modifier.weight(1f), singleLine = true)
                    T("Save", Modifier.clickable {
                        renameEntry = null
                        // An empty name goes back to the app's own label.
                        edit {
                            // For example, clearing the field to "" calls clearRename, and the row
                            // falls back to entry.label.
                            if (text.isEmpty()) app.store.clearRename(entry.ref.key) else app.store.renameApp(entry.ref.key, text)
                        }
                    }, LocalTypo.current.nav)
                }
            }

            // from is recomputed from visible on every recomposition, so each tap of Move up or
            // Move down uses the current position; it is -1 when the entry is not in visible.
            moveEntry?.let { entry ->
                val from = visible.indexOfFirst { it.first == entry }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    T("Move up", Modifier.clickable { edit { app.store.moveApp(from, from - 1) } }, LocalTypo.current.nav)
                    T("Move down", Modifier.clickable { edit { app.store.moveApp(from, from + 1) } }, LocalTypo.current.nav)
                    // The move panel stays open across several moves until Done is tapped.
                    T("Done", Modifier.clickable { moveEntry = null }, LocalTypo.current.nav)
                }
            }

            infoEntry?.let { entry ->
                LaunchedEffect(entry) {
                    // Opens the system details page for the package through a "package:" URI. When
                    // activity is null, nothing is started.
                    activity?.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", entry.ref.packageName, null))
                    )
                    // Resetting infoEntry lets the same app's info be opened again, because a
                    // later non-null value restarts the effect.
                    infoEntry = null
                }
            }

            // Multi picks are handed back in the order shown.
            if (mode is PickMode.Multi) {
                // Selection is ordered by the full apps list rather than the filtered visible
                // list, so the current search does not affect the order.
                T("Done", Modifier.clickable { mode.confirm(visibleOrderOf(apps, selected.value)) }, LocalTypo.current.nav)
            }
        }
    }
}

/** Orders the picks as they appear in [all]; picks not in it go last. */
private fun visibleOrderOf(all: List<AppEntry>, selection: Set<AppRef>): List<AppRef> {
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
                size = LocalTypo.current.nav,
                align = TextAlign.Start,
                maxLines = 1,
            )
            if (status != null) {
                Small(status, maxLines = 1)
            }
        }
    }
}
