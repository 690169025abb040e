/*
 * Reads the coming events of the device calendars (CalendarContract.Instances) and renders the
 * calendar tile: the one line AgendaPick chooses, re-read each time the launcher comes back home
 * and again at the instant AgendaPick says the choice can change. A tap opens the agenda, or the
 * calendar setup while the calendars may not be read.
 */
package com.syvefen.tchitchi.widgets

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rowPadH
import com.syvefen.tchitchi.ui.tileTap
import kotlinx.coroutines.delay
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** How far ahead events are read. */
private const val AHEAD = 30L * 24 * 60 * 60 * 1000

/** One of the device's calendars. */
data class CalendarInfo(val id: Long, val name: String)

/**
 * Both the tile and the screens call this before each read, because the permission can be granted
 * or revoked outside the app at any time.
 */
fun canReadCalendar(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

fun readCalendars(context: Context): List<CalendarInfo> {
    val cols = arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
    // The provider may return a null cursor, which ends up as an empty list. use closes the cursor
    // even if reading it throws.
    return context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, cols, null, null, null)?.use { c ->
        val id = c.getColumnIndexOrThrow(cols[0])
        val name = c.getColumnIndexOrThrow(cols[1])
        // A calendar with no display name gets an empty string, so CalendarInfo.name is never
        // null.
        buildList { while (c.moveToNext()) add(CalendarInfo(c.getLong(id), c.getString(name).orEmpty())) }
    }.orEmpty()
}

/**
 * The events of [calendars] (every calendar when empty) that overlap the days from [now] on,
 * by begin. All-day events are stored in UTC; they are moved to the local day.
 */
fun readEvents(context: Context, calendars: List<Long>, now: Long): List<EventInfo> {
    // The Instances URI takes the window start and end as two path segments. The provider then
    // expands recurring events into one row per instance overlapping now to now + 30 days.
    val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
        .also { ContentUris.appendId(it, now); ContentUris.appendId(it, now + AHEAD) }.build()
    val cols = arrayOf(
        CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION,
    )
    // Each chosen id gets one placeholder. For example, calendars [3, 7] give "calendar_id IN
    // (?,?)" with args ["3", "7"]. An empty list gives a null selection with an empty args array,
    // which matches every calendar.
    val selection = if (calendars.isEmpty()) null
        else calendars.joinToString(",", "${CalendarContract.Instances.CALENDAR_ID} IN (", ")") { "?" }
    val args = calendars.map { it.toString() }.toTypedArray()
    // All-day instances are stored at UTC midnight, and subtracting the zone's offset moves them
    // to local midnight. For example, in UTC+2 an all-day event stored at 00:00 UTC becomes 22:00
    // UTC the day before, which is 00:00 local time.
    val local = { utc: Long -> utc - TimeZone.getDefault().getOffset(utc) }
    return context.contentResolver.query(uri, cols, selection, args, "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
        val ix = cols.map { c.getColumnIndexOrThrow(it) }
        buildList {
            while (c.moveToNext()) {
                val allDay = c.getInt(ix[4]) != 0
                add(EventInfo(
                    id = c.getLong(ix[0]),
                    title = c.getString(ix[1]).orEmpty(),
                    begin = if (allDay) local(c.getLong(ix[2])) else c.getLong(ix[2]),
                    end = if (allDay) local(c.getLong(ix[3])) else c.getLong(ix[3]),
                    allDay = allDay,
                    location = c.getString(ix[5]),
                ))
            }
        }
    }.orEmpty()
}

/** When [e] is, seen from [now]: today, tomorrow or its date, then all day or its time. */
fun eventWhen(context: Context, e: EventInfo, now: Long): String {
    // A day's key is year × 400 + day of year. Since no year has 400 days, the keys of different
    // years never overlap, and within one year the next day's key is exactly one higher.
    val day = { t: Long -> Calendar.getInstance().apply { timeInMillis = t }.let { it.get(Calendar.YEAR) * 400 + it.get(Calendar.DAY_OF_YEAR) } }
    // A difference of 0 means today and 1 means tomorrow. Any other value, including a negative
    // one for an event that began earlier and is still running, shows the locale's best weekday,
    // day and month pattern.
    val date = when (day(e.begin) - day(now)) {
        0 -> context.getString(R.string.calendar_today)
        1 -> context.getString(R.string.calendar_tomorrow)
        else -> DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEdMMM"), e.begin).toString()
    }
    // getTimeFormat follows the device's 12- or 24-hour setting.
    val time = if (e.allDay) context.getString(R.string.calendar_all_day) else DateFormat.getTimeFormat(context).format(e.begin)
    return "$date $time"
}

@Composable
fun CalendarTileView(tile: CalendarTile, app: App, nav: Nav, onLongPress: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val ticks by app.homeTicks.collectAsState()
    // now is state, so when the effect below moves it forward, the events are read again and a new
    // line is picked.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The permission is checked again on each new homeTicks value, so granting it elsewhere shows
    // up here.
    val allowed = remember(ticks) { canReadCalendar(context) }
    val events = remember(tile.calendars, allowed, ticks, now) {
        if (allowed) readEvents(context, tile.calendars, now) else emptyList()
    }
    val line = AgendaPick.line(events, now)
    // The effect restarts whenever the events or now change, and it sets no timer when nextChange
    // is null. For example, if the next change is at 10:30 and it is 10:20, it waits ten minutes
    // and then sets now. That re-reads the events and starts the effect again. A delay that is
    // already past returns at once.
    LaunchedEffect(events, now) {
        val next = AgendaPick.nextChange(events, now) ?: return@LaunchedEffect
        delay(next - System.currentTimeMillis())
        now = System.currentTimeMillis()
    }
    Column(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .tileTap(onLongPress) { nav.push(if (allowed) Screen.Agenda(tile.id) else Screen.CalendarSetup(tile.id)) }
            .padding(horizontal = rowPadH, vertical = 12.dp),
    ) {
        // Locale.ROOT keeps the lowercasing the same on every device, whatever its language.
        Small(stringResource(R.string.widget_calendar).lowercase(Locale.ROOT), maxLines = 1)
        // The permission case is checked first, because without permission events is empty and the
        // tile would otherwise wrongly say there are no events.
        when {
            !allowed -> T(stringResource(R.string.calendar_permission), fontSize = typo.title, maxLines = 2)
            line == null -> T(stringResource(R.string.calendar_none), fontSize = typo.title, maxLines = 2)
            else -> {
                Small(eventWhen(context, line, now), maxLines = 1)
                T(line.title, fontSize = typo.title, maxLines = 2)
            }
        }
    }
}
