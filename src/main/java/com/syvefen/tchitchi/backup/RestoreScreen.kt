/*
 * Shows what a picked backup holds before it is placed: its tiles, pages and grid apps, the home it
 * replaces, and the apps and widgets it names that are not on this device. Restoring writes the
 * backup's home to the store and its settings to prefs, then has MainActivity bind the widget
 * tiles again; cancelling drops the staged backup. The backup comes through app.pendingRestore.
 */
package com.syvefen.tchitchi.backup

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.Prefs
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.Rule
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH

/**
 * The backup is only read here until the user picks restore. Nothing is written while the lists
 * are shown.
 */
@Composable
fun RestoreScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    // The staged backup is cleared before popping, so a later visit does not show a backup the
    // user dismissed.
    val cancel = { app.pendingRestore = null; nav.pop() }
    BackHandler(onBack = cancel)
    val backup = app.pendingRestore
    // With nothing staged, the screen pops itself from an effect rather than during composition,
    // and draws nothing.
    if (backup == null) {
        LaunchedEffect(Unit) { nav.pop() }
        return
    }
    val home = backup.home
    // The current layout is read only to count the tiles the restore replaces.
    val current by app.store.state.collectAsState()
    val installed by app.apps.apps.collectAsState()
    // Refs compare with their user serial, so an app installed here only in another profile, or
    // under another serial, counts as missing.
    val known = installed.map { it.ref }.toSet()
    // Remembered for the life of this screen, so a widget provider installed while it is open is
    // not seen.
    val providers = remember { app.widgetManager.installedProviders.map { it.provider.flattenToString() }.toSet() }
    // Empty slots are dropped, and a backup without a grid gives an empty list.
    val gridApps = home.grid?.slots.orEmpty().filterNotNull()

    // Each app the backup names that is not installed here, with where the backup puts it.
    val placeHome = stringResource(R.string.restore_place_home)
    val placeGrid = stringResource(R.string.restore_place_grid)
    // Rebuilt on each recomposition. An app placed in several spots is listed once per spot.
    val missing = mutableListOf<Pair<AppRef, String>>()
    home.allTiles.forEach { tile ->
        if (tile is AppTile && tile.app !in known) missing += tile.app to placeHome
        if (tile is CategoryTile) tile.apps.filter { it !in known }
            .forEach { missing += it to stringResource(R.string.restore_place_category, tile.name) }
    }
    gridApps.filter { it !in known }.forEach { missing += it to placeGrid }
    // A widget tile whose provider is blank never matches an installed provider, so it is always
    // listed as gone.
    val goneWidgets = home.allTiles.filterIsInstance<AppWidgetTile>().filter { it.provider !in providers }

    // The home goes to the store, the settings to prefs, and only then is the staged backup
    // cleared. Widget binding runs last, after navigation, and only when the context is
    // MainActivity. The trailing Unit gives the lambda the () -> Unit type that onClick expects.
    val restore = {
        app.store.update { home }
        app.prefs.write(backup.settings)
        app.pendingRestore = null
        nav.home()
        Toast.makeText(context, R.string.restore_done, Toast.LENGTH_SHORT).show()
        (context as? MainActivity)?.bindRestoredWidgets()
        Unit
    }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.restore_backup), cancel)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 32.dp)) {
                // The summary counts the backup's tiles, pages and grid apps. The description
                // counts the current tiles that will be replaced.
                TextRow(
                    stringResource(R.string.restore_summary, home.allTiles.size, home.pageCount, gridApps.size),
                    desc = stringResource(R.string.restore_replaces, current.allTiles.size),
                    maxLines = 3,
                    descMaxLines = 3,
                )
                Rule(Modifier.padding(vertical = 8.dp))
                if (missing.isEmpty() && goneWidgets.isEmpty()) TextRow(stringResource(R.string.restore_all_there), maxLines = 3)
                if (missing.isNotEmpty()) {
                    Small(stringResource(R.string.restore_missing), Modifier.padding(horizontal = rowPadH))
                    // An uninstalled app has no label here, so the row uses the backup's rename
                    // for its key, or else the package name.
                    missing.forEach { (ref, place) -> TextRow(home.renames[ref.key] ?: ref.packageName, desc = place) }
                }
                if (goneWidgets.isNotEmpty()) {
                    Small(stringResource(R.string.restore_widgets_gone), Modifier.padding(horizontal = rowPadH))
                    val placeWidget = stringResource(R.string.restore_place_widget)
                    // A widget tile without a label shows its provider string instead.
                    goneWidgets.forEach { TextRow(it.label.ifBlank { it.provider }, desc = placeWidget) }
                }
                Small(stringResource(R.string.restore_explain), Modifier.padding(horizontal = rowPadH).padding(top = 8.dp), maxLines = 6)
            }
            Rule()
            Row(Modifier.fillMaxWidth()) {
                Box(Modifier.weight(1f)) { TextRow(stringResource(R.string.restore_cancel), onClick = cancel) }
                Box(Modifier.weight(1f)) {
                    // The confirm label changes as soon as anything is missing, to warn that the
                    // restore is incomplete.
                    val label = if (missing.isEmpty() && goneWidgets.isEmpty()) R.string.restore_do else R.string.restore_anyway
                    TextRow(stringResource(label), selected = true, onClick = restore)
                }
            }
        }
    }
}

/** Writes every stored setting of [s] through its own Prefs property. */
private fun Prefs.write(s: Settings) {
    theme = s.theme
    font = s.font
    textSize = s.textSize
    align = s.align
    showStatusBar = s.showStatusBar
    haptics = s.haptics
    autoRotate = s.autoRotate
    doubleTapShortcuts = s.doubleTapShortcuts
    showGridBar = s.showGridBar
    directoryOn = s.directoryOn
    directoryKey = s.directoryKey
}
