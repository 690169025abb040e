/*
 * Shows the launcher's settings page, with one row per preference and links to other screens. The
 * screen reads the settings from app.prefs as Compose state. Tapping a row writes a new value back
 * to prefs, and the row label changes once the settings flow sends that value. Backup and restore
 * go through system document pickers: a backup is built, encoded and saved to the chosen file. A
 * restore is decoded and passed to the Restore screen through app.pendingRestore.
 */
package com.syvefen.tchitchi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.BuildConfig
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.backup.BackupIo
import com.syvefen.tchitchi.backup.LauncherBackup
import com.syvefen.tchitchi.data.Align
import com.syvefen.tchitchi.data.FontChoice
import com.syvefen.tchitchi.data.TextSize
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.phone.DirectoryKeyPrompt
import com.syvefen.tchitchi.phone.DirectoryRows

@Composable
fun SettingsScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    val prefs = app.prefs
    // Every row label and toggle reads from this snapshot, so a write to prefs shows on screen
    // only after the flow sends the new value.
    val settings by prefs.settings.collectAsState()
    val t = LocalTypo.current
    BackHandler { nav.pop() }
    var about by remember { mutableStateOf(false) }
    // Handles the file picked for restore; a null uri means the user cancelled, and nothing
    // happens.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // If the file cannot be read, runCatching turns the error into empty text for decode,
            // so the exception never leaves this callback.
            val text = runCatching { BackupIo.readText(context, uri) }.getOrDefault("")
            when (val read = LauncherBackup.decode(text)) {
                is LauncherBackup.Read.Ok -> {
                    // The backup is stored on app before the Restore screen is pushed, so that
                    // screen receives it from app rather than as an argument.
                    app.pendingRestore = read.backup
                    nav.push(Screen.Restore)
                }
                is LauncherBackup.Read.TooNew -> Toast.makeText(context, context.getString(R.string.restore_too_new, read.version), Toast.LENGTH_LONG).show()
                LauncherBackup.Read.Foreign -> Toast.makeText(context, R.string.restore_foreign, Toast.LENGTH_LONG).show()
            }
        }
    }
    // Resolved here during composition because stringResource is composable and cannot be called
    // from the click lambda below.
    val backupTitle = stringResource(R.string.backup_home)
    // Becomes true only after a successful save, and while true it shows the export menu at the
    // bottom of this function.
    var saved by remember { mutableStateOf(false) }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) {
            // The backup is built when the user has chosen the target file, so it holds the
            // settings as they are at that moment.
            val b = BackupIo.build(context, app)
            saved = BackupIo.save(context, uri, LauncherBackup.encode(b))
            if (!saved) Toast.makeText(context, R.string.backup_failed, Toast.LENGTH_LONG).show()
        }
    }
    val on = stringResource(R.string.on)
    val off = stringResource(R.string.off)
    // A plain local function over strings resolved during composition, so it can be called while
    // building row labels.
    fun onOff(v: Boolean) = if (v) on else off
    var askKey by remember { mutableStateOf(false) }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.settings_title), { nav.pop() })
            // weight(1f) lets the scrolling list fill the height left under the title instead of
            // pushing the title off screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp, bottom = 32.dp)) {
                TextRow(stringResource(R.string.settings_theme, stringResource(Themes.byId(settings.theme).name)), style = t.title, onClick = { nav.push(Screen.Themes) })
                // Each tap moves to the next FontChoice constant in declaration order and wraps
                // from the last back to the first.
                TextRow(stringResource(R.string.settings_font, when (settings.font) { FontChoice.METRO -> stringResource(R.string.font_metro); FontChoice.SERIF -> stringResource(R.string.font_serif); FontChoice.SANS -> stringResource(R.string.font_sans); FontChoice.MONO -> stringResource(R.string.font_mono) }), style = t.title, onClick = { prefs.font = settings.font.next() })
                TextRow(stringResource(R.string.settings_text_size, when (settings.textSize) { TextSize.SMALL -> stringResource(R.string.size_small); TextSize.MEDIUM -> stringResource(R.string.size_medium); TextSize.LARGE -> stringResource(R.string.size_large) }), style = t.title, onClick = { prefs.textSize = settings.textSize.next() })
                // Any value other than LEFT is shown with the centred label.
                TextRow(stringResource(R.string.settings_align, stringResource(if (settings.align == Align.LEFT) R.string.align_left else R.string.align_center)), style = t.title, onClick = { prefs.align = settings.align.next() })
                // Toggle rows write the negation of the collected value, so each tap flips the
                // stored setting.
                TextRow(stringResource(R.string.settings_status_bar, onOff(settings.showStatusBar)), style = t.title, onClick = { prefs.showStatusBar = !settings.showStatusBar })
                TextRow(stringResource(R.string.settings_haptics, onOff(settings.haptics)), style = t.title, onClick = { prefs.haptics = !settings.haptics })
                TextRow(stringResource(R.string.settings_rotation, onOff(settings.autoRotate)), style = t.title, onClick = { prefs.autoRotate = !settings.autoRotate })
                TextRow(stringResource(R.string.settings_double_tap_app, onOff(settings.doubleTapShortcuts)), style = t.title, onClick = { prefs.doubleTapShortcuts = !settings.doubleTapShortcuts })
                TextRow(stringResource(R.string.settings_grid_bar, onOff(settings.showGridBar)), style = t.title, onClick = { prefs.showGridBar = !settings.showGridBar })
                Rule(Modifier.padding(vertical = 8.dp))
                TextRow(stringResource(R.string.settings_arrange), style = t.title, onClick = { nav.push(Screen.Arrange) })
                TextRow(stringResource(R.string.settings_hidden), style = t.title, onClick = { nav.push(Screen.Hidden) })
                // null is passed to TasksSetup as its argument from this entry point.
                TextRow(stringResource(R.string.settings_tasks), style = t.title, onClick = { nav.push(Screen.TasksSetup(null)) })
                Rule(Modifier.padding(vertical = 8.dp))
                TextRow(stringResource(R.string.settings_default_launcher), style = t.title, onClick = { openHomeSettings(context) })
                TextRow(stringResource(R.string.messages_access), style = t.title, onClick = { Notifications.openAccessSettings(context) })
                // runCatching keeps the app from crashing if no activity handles the usage-access
                // intent; the NEW_TASK flag lets the intent start from a context that may not be
                // an activity.
                TextRow(stringResource(R.string.settings_usage_access), style = t.title, onClick = { runCatching { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } })
                Rule(Modifier.padding(vertical = 8.dp))
                // The suggested file name matches the name shown in the saved-export menu.
                TextRow(backupTitle, style = t.title, desc = stringResource(R.string.backup_home_desc), onClick = { runCatching { saveLauncher.launch("tchitchi-home.json") } })
                TextRow(stringResource(R.string.restore_backup), style = t.title, onClick = { restoreLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream", "*/*")) })
                Rule(Modifier.padding(vertical = 8.dp))
                Rule()
                // DirectoryRows asks for a key through this callback, which opens
                // DirectoryKeyPrompt below.
                DirectoryRows(prefs, { askKey = true })
                Rule()
                // Tapping the row shows or hides the extra description line.
                TextRow(stringResource(R.string.settings_about, BuildConfig.VERSION_NAME), style = t.title, desc = if (about) stringResource(R.string.settings_about_line) else null, onClick = { about = !about })
                TextRow(stringResource(R.string.credits), style = t.title, onClick = {})
            }
        }
        // Shown after a successful save; dismissing the menu resets saved so it does not show
        // again.
        if (saved) {
            val shareLabel = stringResource(R.string.share_export)
            TextMenu(stringResource(R.string.export_saved, "tchitchi-home.json"), listOf(MenuItem(shareLabel) { BackupIo.share(context, shareLabel) }), { saved = false })
        }
        // The prompt clears askKey when it closes.
        if (askKey) DirectoryKeyPrompt(app.prefs, { askKey = false })
    }
}

/**
 * Moves to the next enum constant and wraps at the end: with three constants, ordinal 2 gives (2 +
 * 1) % 3 = 0, the first one.
 */
private inline fun <reified E : Enum<E>> E.next(): E { val v = enumValues<E>(); return v[(ordinal + 1) % v.size] }

/** Opens the system's home-app choice, where this launcher can be made the default. */
private fun openHomeSettings(context: Context) {
    runCatching { context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
