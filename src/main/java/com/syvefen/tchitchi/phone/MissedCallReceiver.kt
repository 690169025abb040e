/*
 * Turns the platform's missed-call notification broadcast into a call to MissedNotice.show,
 * passing the count, the number and two optional pending intents.
 */
package com.syvefen.tchitchi.phone

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.TelecomManager

class MissedCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION) return
        // A missing count becomes 0 and a missing number an empty string.
        MissedNotice.show(
            context,
            intent.getIntExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, 0),
            intent.getStringExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER).orEmpty(),
            pending(intent, TelecomManager.EXTRA_CLEAR_MISSED_CALLS_INTENT),
            pending(intent, TelecomManager.EXTRA_CALL_BACK_INTENT)
        )
    }

    // A missing or unreadable extra yields null.
    private fun pending(intent: Intent, key: String): PendingIntent? =
        runCatching { intent.getParcelableExtra<PendingIntent>(key) }.getOrNull()
}
