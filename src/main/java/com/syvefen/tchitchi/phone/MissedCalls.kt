/*
 * Lists recent missed calls from the system call log that still need attention, and remembers
 * which ones the owner dismissed. start stores a tracking start time in the "phone" preferences,
 * and pending returns nothing until it has run. pending queries missed calls after that time,
 * keeps those that are neither dismissed nor older than SHOWN_DAYS, then removes any whose number
 * shows up in a later incoming or outgoing call. dismiss adds IDs to the stored set and bumps
 * dismissals so observers reload.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.provider.CallLog
import android.telephony.PhoneNumberUtils

import kotlinx.coroutines.flow.MutableStateFlow

object MissedCalls {
    /**
     * Passed as the row limit to CallLogRepo.query, so dismissed and old calls are dropped only
     * after this cap is applied.
     */
    private const val SHOWN_MAX = 20

    // How many days back missed calls stay listed.
    const val SHOWN_DAYS = 2

    // Bumped each time calls are dismissed, so observers re-read.
    val dismissals = MutableStateFlow(0)

    private fun sp(context: Context) =
        context.getSharedPreferences("phone", Context.MODE_PRIVATE)

    // Records when tracking started; written on first launch only
    fun start(context: Context) {
        val sp = sp(context)
        // Only the first call writes, so later launches keep the original start time.
        if (!sp.contains("since")) {
            sp.edit().putLong("since", System.currentTimeMillis()).apply()
        }
    }

    /** Missed calls since [start], minus dismissed ones and those already
     *  followed by a call with the same number. */
    fun pending(context: Context): List<LoggedCall> {
        val since = sp(context).getLong("since", 0)
        // A zero means start has not run yet.
        if (since == 0L) return emptyList()
        val calls = visible(
            CallLogRepo.query(
                context,
                SHOWN_MAX,
                "type = ? AND date > ?",
                arrayOf(CallLog.Calls.MISSED_TYPE.toString(), since.toString()),
            ),
            dismissed(context),
            System.currentTimeMillis(),
        )
        // Only calls with a number can be matched against later calls
        if (calls.none { it.number.isNotBlank() }) return calls
        // The oldest kept call sets the lower bound, so one query covers every later call that
        // could settle any of them.
        val afterMissed = calls.minOf { it.time }
        return unsettled(calls, spokenSince(context, afterMissed), PhoneNumberUtils::compare)
    }

    /** Keeps calls without a number, and those whose number was not in a call made after them. */
    fun unsettled(
        calls: List<LoggedCall>,
        spoken: List<Pair<String, Long>>,
        same: (String, String) -> Boolean,
    ): List<LoggedCall> = calls.filter { call ->
        call.number.isBlank() ||
            spoken.none { (number, time) -> time > call.time && same(number, call.number) }
    }

    // Numbers and times of incoming and outgoing calls after [since]
    private fun spokenSince(context: Context, since: Long): List<Pair<String, Long>> =
        if (!CallLogRepo.canRead(context)) emptyList() else runCatching {
            // Capped at 200 rows; with DATE DESC these are the newest calls after the bound.
            val uri = CallLog.Calls.CONTENT_URI.buildUpon()
                .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "200")
                .build()
            context.contentResolver.query(
                uri,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE),
                "${CallLog.Calls.TYPE} IN (?, ?) AND ${CallLog.Calls.DATE} > ?",
                arrayOf(
                    CallLog.Calls.OUTGOING_TYPE.toString(),
                    CallLog.Calls.INCOMING_TYPE.toString(),
                    since.toString(),
                ),
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Rows with a null or blank number are skipped, because they cannot be
                        // matched against a missed call.
                        val number = cursor.getString(0)?.takeIf { it.isNotBlank() } ?: continue
                        add(number to cursor.getLong(1))
                    }
                }
            }
        }.getOrNull().orEmpty()

    // IDs of the calls the owner dismissed
    private fun dismissed(context: Context): Set<Long> =
        sp(context).getStringSet("dismissed", emptySet()).orEmpty()
            .mapNotNull { it.toLongOrNull() }.toSet()

    fun dismiss(context: Context, ids: Collection<Long>) {
        // Merges old and new IDs and keeps the 200 largest. For example, 199 stored IDs plus 5 new
        // ones leave 200, and the 4 smallest are dropped.
        val newest = (dismissed(context) + ids)
            .sortedDescending().take(200).map { it.toString() }.toSet()
        // commit, so the set is written once this returns
        sp(context).edit().putStringSet("dismissed", newest).commit()
        // Bumped after the commit, so observers that re-read find the new set.
        dismissals.value++
    }

    // Drops dismissed calls and those older than SHOWN_DAYS
    fun visible(
        calls: List<LoggedCall>,
        dismissed: Set<Long>,
        now: Long,
    ): List<LoggedCall> = calls.filter {
        // With SHOWN_DAYS = 2, only calls that daysAgo puts at 0 or 1 are kept.
        it.id !in dismissed && CallLogRepo.daysAgo(it.time, now) < SHOWN_DAYS
    }
}
