/*
 * Shared state of the notification listener and the links around it. build turns the active
 * notifications of chat apps into conversations, one per app and title, newest first, with a
 * message count per app; publish hands them to the tiles through messages. open fires a
 * conversation's content intent. hasAccess, openAccessSettings and installedFromFile tell whether
 * the listener may run, lead to the setting that grants it, and pick the hint to show.
 */
package com.syvefen.tchitchi.notifications

import android.app.ActivityOptions
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Notifications {

    /** Téléphones connus : leurs tuiles « récents » lisent le journal d'appels. */
    val DIALERS = setOf(
        "com.google.android.dialer",
        "com.android.dialer",
        "com.samsung.android.dialer",
    )

    /** Messageries connues : leurs notifications forment des conversations. */
    val MESSENGERS = setOf(
        "com.whatsapp",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms",
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.facebook.orca",
        "ch.threema.app",
        "com.viber.voip",
    )

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private val _messages = MutableStateFlow<List<Conversation>>(emptyList())
    val messages: StateFlow<List<Conversation>> = _messages

    /** Number of messages waiting per package, as last published. */
    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts: StateFlow<Map<String, Int>> = _counts

    fun setConnected(value: Boolean) {
        _connected.value = value
    }

    fun publish(conversations: List<Conversation>, counts: Map<String, Int>) {
        _messages.value = conversations
        _counts.value = counts
    }

    /**
     * Conversations from the notifications of messengers, dialers and message-category posts of
     * other apps; [own] (the launcher's) posts and ongoing ones are left out. A group summary is
     * dropped while one of its children is there. Notifications of one app with the same title
     * join into one conversation: lines in time order, counts added, the newest one's intent.
     */
    fun build(own: String, raw: List<StatusBarNotification>): Pair<List<Conversation>, Map<String, Int>> {
        val chats = raw.filter {
            it.packageName != own && !it.isOngoing &&
                (it.packageName in MESSENGERS || it.packageName in DIALERS ||
                    it.notification.category == Notification.CATEGORY_MESSAGE)
        }
        val summary = { sbn: StatusBarNotification -> sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        val childGroups = chats.filterNot(summary).map { it.groupKey }.toSet()
        val conversations = chats
            .filterNot { summary(it) && it.groupKey in childGroups }
            .map(::read)
            .groupBy { it.packageName to it.title }
            .map { (_, parts) ->
                val sorted = parts.sortedBy { it.time }
                sorted.last().copy(lines = sorted.flatMap { it.lines }, count = sorted.sumOf { it.count })
            }
            .sortedByDescending { it.time }
        val counts = conversations.groupBy { it.packageName }.mapValues { (_, list) -> list.sumOf { it.count } }
        return conversations to counts
    }

    /** One notification as a conversation: its messaging-style messages, or its title and text. */
    private fun read(sbn: StatusBarNotification): Conversation {
        val n = sbn.notification
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val title = (style?.conversationTitle ?: n.extras.getCharSequence(Notification.EXTRA_TITLE))?.toString().orEmpty()
        // A message without a person was sent by the user.
        val lines = style?.messages?.map {
            MessageLine((it.person ?: style.user).name?.toString().orEmpty(), it.text?.toString().orEmpty())
        } ?: listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TEXT)?.let { MessageLine("", it.toString()) })
        val count = if (style != null) lines.size else n.number.coerceAtLeast(1)
        return Conversation(sbn.key, sbn.packageName, title, lines, count, sbn.postTime, n.contentIntent)
    }

    /** Fires the conversation's content intent; false when it has none or it cannot be sent. */
    fun open(context: Context, conversation: Conversation): Boolean {
        val intent = conversation.intent ?: return false
        // From Android 14 the sender must allow the app behind the intent to start its screen.
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                .toBundle()
        } else null
        return runCatching { intent.send(context, 0, null, null, null, null, options) }.isSuccess
    }

    fun hasAccess(context: Context): Boolean =
        context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)

    fun openAccessSettings(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * True when no store installed the launcher (an APK file opened through the package
     * installer): Android then keeps notification access locked until restricted settings are
     * allowed in the app's info screen.
     */
    fun installedFromFile(context: Context): Boolean {
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
        return installer == null || installer.endsWith(".packageinstaller")
    }
}
