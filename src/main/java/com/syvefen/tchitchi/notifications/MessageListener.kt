/*
 * Rebuilds conversations from all active notifications on connect, post and removal. It hands them
 * to Notifications and saves them to History. Connection state goes to Notifications when the
 * listener connects and disconnects.
 */
package com.syvefen.tchitchi.notifications

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * Service d'écoute des notifications : à chaque changement, reconstruit les
 * conversations, les publie et les enregistre dans [History].
 */
class MessageListener : NotificationListenerService() {

    override fun onListenerConnected() {
        Notifications.setConnected(true)
        refresh()
    }

    override fun onListenerDisconnected() {
        Notifications.setConnected(false)
    }

    /**
     * The changed notification is not used here; every event triggers a full rebuild from the
     * active set.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) = refresh()

    override fun onNotificationRemoved(sbn: StatusBarNotification?) = refresh()

    private fun refresh() {
        // Liste vide si les notifications actives ne peuvent pas être lues.
        val raw = runCatching { activeNotifications?.toList().orEmpty() }
            .getOrElse { error ->
                Log.w("MessageListener", "cannot read notifications", error)
                emptyList()
            }
        val (conversations, counts) = Notifications.build(packageName, raw)
        // Publishing comes before recording, and record writes the file on this thread whenever
        // merge adds entries.
        Notifications.publish(conversations, counts)
        // Enregistre l'historique (au plus [History.KEEP] entrées par application).
        History.record(applicationContext, conversations)
    }

}
