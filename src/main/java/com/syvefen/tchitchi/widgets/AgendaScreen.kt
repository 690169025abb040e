/*
 * The agenda of one calendar tile: its coming events, each opening in the calendar app, a new
 * event from the title bar, the calendar app itself, and the calendar setup. The calendar app is
 * the one the tile names, else whichever the system picks.
 */
package com.syvefen.tchitchi.widgets

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH

/**
 * The tile is looked up by id on every state change. A missing id, or an id that belongs to
 * another kind of tile, gives a default CalendarTile, so the screen still draws with every
 * calendar and the system's app.
 */
@Composable
fun AgendaScreen(nav: Nav, app: App, tileId: String) {
    val context = LocalContext.current
    // Collecting the store as state lets changes made on the setup screen, such as a new calendar
    // choice, reach this screen when it is shown again.
    val home by app.store.state.collectAsState()
    val tile = home.allTiles.firstOrNull { it.id == tileId } as? CalendarTile ?: CalendarTile()
    // The time is fixed once per visit, so the list and its today and tomorrow labels all use one
    // instant, which does not move while the screen stays open.
    val now = remember { System.currentTimeMillis() }
    // Events are re-read only when the chosen calendars change. Keeping those with end > now keeps
    // events already under way: one from 9:00 to 11:00, read at 10:00, stays in the list.
    val events = remember(tile.calendars) {
        if (canReadCalendar(context)) readEvents(context, tile.calendars, now).filter { it.end > now } else emptyList()
    }
    // A null opener leaves setPackage with null, so the system picks any app that handles the
    // intent.
    val opener = tile.openWith
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(
                stringResource(R.string.widget_calendar),
                onBack = { nav.pop() },
                actionLabel = stringResource(R.string.agenda_new_event),
                onAction = { start(context, Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).setPackage(opener)) },
            )
            // The weight gives the list all the space left over, so the open and calendars rows
            // stay at the bottom.
            LazyColumn(Modifier.weight(1f)) {
                if (events.isEmpty()) item { Small(stringResource(R.string.calendar_none), Modifier.padding(horizontal = rowPadH)) }
                // One recurring event yields several instances with the same event id, so its
                // begin time is added to keep each key unique.
                items(events, key = { "${it.id}:${it.begin}" }) { e ->
                    TextRow(
                        e.title,
                        desc = listOfNotNull(eventWhen(context, e, now), e.location?.takeIf { it.isNotBlank() }).joinToString(" · "),
                        onClick = {
                            start(context, Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, e.id))
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.begin)
                                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.end)
                                .setPackage(opener))
                        },
                    )
                }
            }
            // The opener's launch intent is used when it exists. Otherwise the calendar provider's
            // time URI, with now appended, asks whichever app handles it to open at the present
            // moment.
            TextRow(stringResource(R.string.agenda_open), onClick = {
                val launch = opener?.let { context.packageManager.getLaunchIntentForPackage(it) }
                if (launch != null) start(context, launch)
                else start(context, Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time").also { ContentUris.appendId(it, now) }.build()))
            })
            // The tile id is passed on, so the setup screen edits this tile rather than making a
            // new one.
            TextRow(stringResource(R.string.menu_calendars), onClick = { nav.push(Screen.CalendarSetup(tileId)) })
        }
    }
}

/** Starts [intent] as a new task; nothing happens when no app takes it. */
private fun start(context: Context, intent: Intent) {
    // The new-task flag lets this start from a context that is not an Activity. runCatching
    // swallows the failure thrown when nothing resolves the intent.
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
