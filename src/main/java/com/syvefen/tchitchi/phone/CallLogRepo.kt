/*
 * Reads the system call log through the content resolver and erases rows from it. Reading and
 * erasing each check their own permission first and turn any failure into an empty list or false.
 * query builds LoggedCall rows newest first, taking names and photos from Calls.lookUp and
 * Directory.known when it can, and recent simply delegates to it. eraseNumbers scans every row,
 * matches numbers by their trailing digits through callsOf and tail, then deletes the matches in
 * batches. who, typeText and whenText turn a LoggedCall into display text, and whenText uses
 * daysAgo and dayStart to count calendar days.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import com.syvefen.tchitchi.R

/**
 * Exposes the system call log for reading and erasing. Each needs its own runtime permission
 * (READ_/WRITE_CALL_LOG).
 */
object CallLogRepo {

    // ---- Read ------------------------------------------------------------------------------

    fun canRead(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Returns up to [limit] calls matching [where]/[args], newest first.
     * Returns an empty list (never throws) if permission isn't granted or no call log exists.
     */
    fun query(
        context: Context,
        limit: Int,
        where: String? = null,
        args: Array<String>? = null,
    ): List<LoggedCall> {
        // Returning early avoids asking the provider without READ_CALL_LOG; runCatching below
        // still covers any later failure.
        if (!canRead(context)) return emptyList()
        // The row cap travels as a URI query parameter rather than in the sort string, so a limit
        // of 50 becomes limit=50 on the content URI.
        val uri = CallLog.Calls.CONTENT_URI.buildUpon()
            .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, limit.toString())
            .build()
        // The cursor indexes used below follow this order: 0 id, 1 number, 2 cached name, 3 photo,
        // 4 type, 5 date, 6 presentation. Reordering it means updating every getInt, getString and
        // getLong call.
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_PHOTO_URI,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.NUMBER_PRESENTATION,
        )
        // Memoize lookups within this pass so repeated numbers are looked up once.
        val lookups = HashMap<String, Caller?>()
        // Any exception from the provider or the lookups becomes null and then an empty list, and
        // a null cursor ends the same way through the elvis.
        return runCatching {
            context.contentResolver.query(
                uri, projection, where, args,
                "${CallLog.Calls.DATE} DESC",
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val presentation = c.getInt(6)
                        // Any presentation other than allowed blanks the number, so the number is
                        // never looked up and who later shows the hidden-number text.
                        val isHidden = presentation != CallLog.Calls.PRESENTATION_ALLOWED
                        val raw = if (isHidden) "" else (c.getString(1) ?: "")
                        // Prefer our own contact name and photo over the log's cached ones.
                        var name = c.getString(2).orEmpty()
                        var photo = c.getString(3).orEmpty()
                        if (!raw.isNullOrBlank()) {
                            // The cache is keyed on the raw string, so the same number written in
                            // two formats is looked up twice.
                            val caller = lookups.getOrPut(raw) { Calls.lookUp(context, raw) }
                            if (caller != null) {
                                // Each field overrides only when non-blank, so a contact with a
                                // name but no photo keeps the log's cached photo.
                                if (caller.name.isNotBlank()) name = caller.name
                                if (caller.photo.isNotBlank()) photo = caller.photo
                            }
                        }
                        // With no name known, fall back to the Directory entry for the number.
                        var listed = false
                        // This is reached only when no name came from the lookup or the log cache;
                        // listed records that the name came from Directory.
                        if (name.isBlank() && !raw.isNullOrBlank()) {
                            Directory
                                .known(context, raw)?.takeIf { it.name.isNotBlank() }
                                ?.let { name = it.name; listed = true }
                        }
                        add(
                            LoggedCall(
                                id = c.getLong(0),
                                number = raw,
                                name = name,
                                photo = photo,
                                type = c.getInt(4),
                                time = c.getLong(5),
                                listed = listed,
                            )
                        )
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }

    /** Returns the most recent [limit] calls, newest first. */
    fun recent(context: Context, limit: Int): List<LoggedCall> = query(context, limit)

    // ---- Erase -----------------------------------------------------------------------------

    fun canErase(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /** Deletes a single log entry by its `CallLog._ID`. Returns whether a row was removed. */
    fun erase(context: Context, id: Long): Boolean {
        // Without WRITE_CALL_LOG nothing is attempted; a thrown exception also yields false, and
        // so does a delete that matched no row.
        if (!canErase(context)) return false
        return runCatching {
            context.contentResolver.delete(
                CallLog.Calls.CONTENT_URI,
                "${CallLog.Calls._ID} = ?",
                arrayOf(id.toString()),
            ) > 0
        }.getOrElse { false }
    }

    /** Last digits of a number for dialed-format-agnostic matching. */
    fun tail(number: String): String = number.filter { it.isDigit() }.takeLast(9)

    /**
     * The call-log row ids whose number matches one of [numbers], compared on the trailing
     * 9 digits.
     */
    fun callsOf(calls: List<Pair<Long, String>>, numbers: Collection<String>): List<Long> {
        // Example: "+33 6 12 34 56 78" and "06 12 34 56 78" both reduce to "612345678" and match.
        // Inputs with no digits are dropped, so they can never match log rows whose blank number
        // also has an empty tail.
        val targets = numbers.map { tail(it) }.filter { it.isNotEmpty() }.toSet()
        // A number with fewer than 9 digits is compared whole, since takeLast returns the entire
        // string.
        return calls.filter { tail(it.second) in targets }.map { it.first }
    }

    /** Erases every logged call from the given numbers. */
    fun eraseNumbers(context: Context, numbers: Collection<String>): Boolean {
        if (!canErase(context)) return false
        return runCatching {
            // Every row is read with no selection, because matching happens in Kotlin on tails
            // rather than in SQL.
            val calls = context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER),
                null, null, null,
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) add(c.getLong(0) to (c.getString(1) ?: ""))
                }
            }.orEmpty()
            val ids = callsOf(calls, numbers)
            // Ids are deleted 200 at a time inside an IN list; 450 ids give three deletes of 200,
            // 200 and 50. The ids are Longs, so they join straight into the selection.
            ids.chunked(200).forEach { chunk ->
                context.contentResolver.delete(
                    CallLog.Calls.CONTENT_URI,
                    "${CallLog.Calls._ID} IN (${chunk.joinToString(",")})",
                    null,
                )
            }
            // True means the scan and the deletes ran without throwing, even when nothing matched.
            true
        }.getOrElse { false }
    }

    // ---- Presentation ----------------------------------------------------------------------

    /** Non-blank numbers from the last [limit] log entries with an allowed presentation. */
    fun numbersCalled(context: Context, limit: Int): List<String> {
        if (!canRead(context)) return emptyList()
        val uri = CallLog.Calls.CONTENT_URI.buildUpon()
            .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, limit.toString())
            .build()
        // Failures and a null cursor both end as an empty list.
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.NUMBER_PRESENTATION),
                null, null, "${CallLog.Calls.DATE} DESC",
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) {
                        val number = c.getString(0).orEmpty()
                        // Hidden and blank numbers are skipped; repeats are kept in newest-first
                        // order.
                        if (c.getInt(1) == CallLog.Calls.PRESENTATION_ALLOWED && number.isNotBlank()) add(number)
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
    }

    /** Best human label: contact name, the hidden-number text, or the formatted number. */
    fun who(context: Context, c: LoggedCall): String = when {
        c.name.isNotBlank() -> c.name
        // A blank number here comes from a hidden presentation or an empty NUMBER column.
        c.number.isBlank() -> context.getString(R.string.call_hidden)
        else -> Calls.pretty(c.number)
    }

    fun typeText(context: Context, type: Int): String = context.getString(
        when (type) {
            CallLog.Calls.OUTGOING_TYPE -> R.string.log_outgoing
            CallLog.Calls.MISSED_TYPE -> R.string.log_missed
            // Rejected and blocked calls share one label; any type not listed, incoming included,
            // falls to the incoming text.
            CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> R.string.log_refused
            else -> R.string.log_incoming
        }
    )

    /** Today/yesterday with the time, the weekday within the week, the date otherwise. */
    fun whenText(context: Context, time: Long): String {
        // The time is formatted with the device's own time format.
        val timeOfDay = android.text.format.DateFormat.getTimeFormat(context).format(time)
        // A future timestamp gives a negative count and falls through to the date-only branch.
        val days = daysAgo(time, System.currentTimeMillis())
        return when {
            days == 0 -> context.getString(R.string.when_today, timeOfDay)
            days == 1 -> context.getString(R.string.when_yesterday, timeOfDay)
            // Two to six days back shows the weekday plus the time; seven days or more shows only
            // the date, without a time.
            days in 2..6 -> context.getString(
                R.string.when_day,
                android.text.format.DateUtils.formatDateTime(
                    context, time, android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY,
                ),
                timeOfDay,
            )
            else -> android.text.format.DateUtils.formatDateTime(
                context, time,
                android.text.format.DateUtils.FORMAT_SHOW_DATE,
            )
        }
    }

    /**
     * Truncates to local midnight in the default time zone, so two times on the same local day
     * return the same value.
     */
    private fun dayStart(millis: Long): Long {
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = millis
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /** Calendar-based: 0 = today, 1 = yesterday, 2 = two days ago… */
    fun daysAgo(time: Long, now: Long): Int {
        val diff = dayStart(now) - dayStart(time)
        // Rounding absorbs days that are 23 or 25 hours long around daylight-saving changes; a
        // 23-hour difference is 0.958 days and rounds to 1.
        return Math.round(diff.toDouble() / android.text.format.DateUtils.DAY_IN_MILLIS).toInt()
    }
}
