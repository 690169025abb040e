/*
 * Sets up a calendar tile: the permission to read the calendars, which calendars it shows (all of
 * them until one is left out), and which app opens them (the system's default, or one of the apps
 * that show a calendar). Done stores the tile, or adds it when the screen was opened for a new
 * one; back leaves it as it was.
 */
package com.syvefen.tchitchi.widgets

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH

@Composable
fun CalendarSetupScreen(nav: Nav, app: App, tileId: String?) {
    val context = LocalContext.current
    // The tile is read once, when the screen opens. It is null when tileId is null or names
    // another kind of tile, and that choice later decides whether Done replaces a tile or adds
    // one.
    val existing = remember { app.store.state.value.allTiles.firstOrNull { it.id == tileId } as? CalendarTile }
    // All edits stay in draft until Done writes them, so back discards them.
    var draft by remember { mutableStateOf(existing ?: CalendarTile()) }
    var allowed by remember { mutableStateOf(canReadCalendar(context)) }
    // The permission result updates allowed, which re-keys the calendar list below.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    // The calendars are read again each time allowed changes, so granting the permission fills the
    // list on this same visit.
    val calendars = remember(allowed) { if (allowed) readCalendars(context) else emptyList() }
    // Computed once per visit, this lists the apps that handle the calendar time view. distinct
    // removes only package and label pairs that repeat exactly.
    val openers = remember {
        val show = Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build())
        context.packageManager.queryIntentActivities(show, 0)
            .map { it.activityInfo.packageName to it.loadLabel(context.packageManager).toString() }.distinct()
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            // Done stores the draft through replaceTile when the screen was opened for an existing
            // calendar tile, and through addTile otherwise.
            ScreenTitle(
                stringResource(R.string.widget_calendar),
                onBack = { nav.pop() },
                actionLabel = stringResource(R.string.action_done),
                onAction = {
                    if (existing != null) app.store.replaceTile(draft) else app.store.addTile(draft)
                    nav.pop()
                },
            )
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The permission row shows only while the calendars cannot be read, and tapping it
                // asks for READ_CALENDAR.
                if (!allowed) TextRow(stringResource(R.string.calendar_permission), onClick = { ask.launch(Manifest.permission.READ_CALENDAR) })
                Small(stringResource(R.string.calendar_choose), Modifier.padding(horizontal = rowPadH).padding(top = 12.dp))
                if (allowed && calendars.isEmpty()) TextRow(stringResource(R.string.calendar_none))
                calendars.forEach { cal ->
                    val shown = draft.calendars.isEmpty() || cal.id in draft.calendars
                    // An empty choice is first expanded to all the ids. For example, with
                    // calendars 1, 2 and 3 and nothing stored, tapping 2 stores [1, 3], and
                    // tapping 2 again gives [1, 3, 2], which is stored as empty.
                    TextRow(cal.name, selected = shown, onClick = {
                        val chosen = draft.calendars.ifEmpty { calendars.map { it.id } }
                        val next = if (cal.id in chosen) chosen - cal.id else chosen + cal.id
                        // Every calendar chosen is stored as none left out.
                        draft = draft.copy(calendars = if (next.size == calendars.size) emptyList() else next)
                    })
                }
                Small(stringResource(R.string.calendar_opens_with), Modifier.padding(horizontal = rowPadH).padding(top = 12.dp))
                // A null openWith means the system's default app. Rows stay selected by comparing
                // against draft, so only one row is ever marked.
                TextRow(stringResource(R.string.calendar_app_default), selected = draft.openWith == null, onClick = { draft = draft.copy(openWith = null) })
                openers.forEach { (pkg, label) ->
                    TextRow(label, selected = draft.openWith == pkg, onClick = { draft = draft.copy(openWith = pkg) })
                }
            }
        }
    }
}
