/*
 * Posts, updates and cancels one missed-call notification. show cancels the notification when the
 * count is zero or less. Otherwise it ensures the channel exists and builds the title from the
 * newest logged missed call, but only if that call matches the given number. It falls back to the
 * bare number, or a withheld-caller text. Tapping opens this app's calls view; seen clears this
 * notification and, when this app is the default dialer, the system's own.
 */
package com.syvefen.tchitchi.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils

import com.syvefen.tchitchi.R

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The missed-calls notice — posted, updated, cancelled from one place.
 */
object MissedNotice {
    private const val CHANNEL = "calls_missed"
    /**
     * A fixed ID means each show replaces the previous notification, and cancel and seen remove
     * it.
     */
    private const val ID = 4102

    // Whether the calls list should be shown
    val showCalls = MutableStateFlow(false)
    /**
     * Recognises intents shaped like the one callsIntent builds, so they can be told apart from
     * other launches.
     */
    fun asksForCalls(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_VIEW &&
            intent.type == CallLog.Calls.CONTENT_TYPE

    /**
     * Setting the package means only this app can resolve the intent.
     */
    private fun callsIntent(context: Context) =
        Intent(Intent.ACTION_VIEW)
            .setType(CallLog.Calls.CONTENT_TYPE)
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Post / update / cancel. [number] is the number of the newest missed call,
     *  blank when withheld. */
    fun show(
        context: Context,
        count: Int,
        number: String,
        // Sent when the notice is dismissed
        clear: android.app.PendingIntent?,
        // Offered as a call-back action when there is a single missed call
        callBack: android.app.PendingIntent?,
    ) {
        // Without a notification manager nothing is posted or cancelled.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // A count of zero or less clears the notification instead of posting it.
        if (count <= 0) {
            nm.cancel(ID)
            return
        }
        // Runs on every post; recreating an existing channel leaves the sound and light settings
        // it already has.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.channel_missed),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                // The channel has no sound, only lights.
                setSound(null, null)
                enableLights(true)
            }
        )
        // The newest missed call on file, only if it is the one [number] names
        val top = CallLogRepo.query(context, 1, "type = ?", arrayOf(CallLog.Calls.MISSED_TYPE.toString())).firstOrNull()
            ?.takeIf { it.number.isBlank() == number.isBlank() &&
                (number.isBlank() ||
                    PhoneNumberUtils.compare(it.number, number))
            }

        // A withheld caller has no number to resolve a name from
        val title = when {
            // The name lookup is used only when the logged call matched and has a number.
            top != null && top.number.isNotBlank() ->
                context.getString(R.string.missed_title, CallLogRepo.who(context, top))
            // Not found on file: show the number itself
            number.isNotBlank() ->
                context.getString(R.string.missed_title, Calls.pretty(number))
            else -> context.getString(R.string.missed_hidden)
        }
        // Auto-cancel and the content intent make a tap open the calls view and clear the
        // notification.
        val notice = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_call)
            // With more than one, the count is the title and the newest caller the body
            .setContentTitle(if (count == 1) title else context.getString(R.string.missed_count, count))
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 0, callsIntent(context),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
        // With a count of 3, the title reads from missed_count and the body carries the caller
        // title.
        if (count > 1) notice.setContentText(title)
        if (clear != null) notice.setDeleteIntent(clear)
        // Calling back only makes sense for one caller, so the action is dropped when several
        // calls are grouped.
        if (count == 1 && callBack != null) {
            notice.addAction(
                Notification.Action.Builder(null, context.getString(R.string.missed_call_back), callBack).build()
            )
        }
        // Failures while posting are swallowed, so the notification is simply not shown.
        runCatching { nm.notify(ID, notice.build()) }
    }

    /** Cancels this notice and, when this app is the default dialer, the system's
     *  missed-calls notification. */
    fun seen(context: Context) {
        runCatching { context.getSystemService(NotificationManager::class.java)?.cancel(ID) }
        // The system notification is cancelled only when Calls.isDefault is true, and any failure
        // is ignored.
        if (Calls.isDefault(context)) runCatching {
            context.getSystemService(TelecomManager::class.java)?.cancelMissedCallsNotification()
        }
    }
}
