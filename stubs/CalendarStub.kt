/*
 * Stand-in for Android's calendar provider (authority com.android.calendar): it holds the
 * calendars and events given to it, and answers CalendarContract.Instances queries
 * (instances/when/<begin>/<end>) with the events that overlap that span, one instance per event.
 */
package stubs

import android.net.Uri

class CalendarStub : RowsProvider(
    listOf(
        "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER," +
            " allDay INTEGER NOT NULL DEFAULT 0, eventLocation TEXT)",
        "CREATE VIEW instances AS SELECT _id, _id AS event_id, calendar_id, title, dtstart AS begin, dtend AS \"end\"," +
            " allDay, eventLocation FROM events",
    ),
) {
    override fun condition(uri: Uri): Pair<String, List<String>>? {
        val s = uri.pathSegments
        if (s.first() != "instances") return null
        return "\"end\" > ? AND begin < ?" to listOf(s[2], s[3])
    }
}
