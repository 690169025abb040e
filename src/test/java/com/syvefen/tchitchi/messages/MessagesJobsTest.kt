/*
 * The messages jobs on the started launcher: the notification listener, started as Android starts
 * it and given chat notifications as a messenger posts them, feeds the messages and recent tiles;
 * History outlives a restart; a tapped conversation fires its content intent; a contact tile calls.
 */
package com.syvefen.tchitchi.messages

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.notifications.History
import com.syvefen.tchitchi.notifications.MessageListener
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.notifications.Recent
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Package name shared by both messages test files as the messenger that posts the chats.
 */
const val WHATSAPP = "com.whatsapp"

/** A chat notification as a messenger posts it: messaging style, the chat's title, a content intent. */
fun chat(ctx: Context, pkg: String, id: Int, title: String, time: Long, vararg texts: String,
         group: String? = null, summary: Boolean = false, ongoing: Boolean = false): StatusBarNotification {
    // The user is "Me", and each text comes from a person named as the chat's title, all stamped
    // with the same time.
    val style = Notification.MessagingStyle(Person.Builder().setName("Me").build())
    texts.forEach { style.addMessage(it, time, Person.Builder().setName(title).build()) }
    // Using id as the request code and in the URI gives each chat its own PendingIntent.
    // tappedConversationFiresItsIntent checks this URI. Android 12 and later require a mutability
    // flag.
    val open = PendingIntent.getActivity(ctx, id, Intent(Intent.ACTION_VIEW, Uri.parse("chat://$pkg/$id")), PendingIntent.FLAG_IMMUTABLE)
    // Group, summary and ongoing are passed through so that MessagesRulesTest can check which
    // notifications Notifications.build groups or leaves out.
    val n = Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title)
        .setStyle(style).setContentIntent(open).setGroup(group).setGroupSummary(summary).setOngoing(ongoing).build()
    // The post time equals the messages' time, so any ordering by post time matches the message
    // times.
    return StatusBarNotification(pkg, pkg, id, null, 10_100, 0, n, Process.myUserHandle(), null, time)
}

@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    /**
     * Fixed once per test: Alice's chat is a minute older than Bob's, so Bob is the newer one.
     */
    private val now = System.currentTimeMillis()

    @Before fun granted() {
        // The user has granted notification access (what Android's setting stores).
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MessageListener::class.java).flattenToString())
        // Notifications and History keep static state (the reflection reads with a null receiver).
        // Without resetting it, one test's conversations would carry over into the next test in
        // the same process.
        forgetProcess()
    }

    /** What a new process starts with: nothing published, History's memory empty (its file stays). */
    private fun forgetProcess() {
        Notifications.setConnected(false)
        Notifications.publish(emptyList(), emptyMap())
        // Clearing History's private loaded flag makes its next read load from its file again, as
        // a fresh process would.
        History::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (History::class.java.getDeclaredField("_all").apply { isAccessible = true }.get(null)
            as MutableStateFlow<Map<String, List<Recent>>>).value = emptyMap()
    }

    /** Android binds the listener, connects it and posts [chats] to it. */
    private fun listen(vararg chats: StatusBarNotification) {
        // create() and bind() run the service's own onCreate and onBind before the test drives it.
        val listener = Robolectric.buildService(MessageListener::class.java).create().bind().get()
        listener.onListenerConnected()
        // Each chat is added to the shadow's active notifications before it is posted, so a
        // listener that rereads the active list finds it there.
        chats.forEach { shadowOf(listener).addActiveNotification(it); listener.onNotificationPosted(it) }
        compose.waitForIdle()
    }

    private fun twoChats() = listen(
        chat(app, WHATSAPP, 1, "Alice", now - 60_000, "lunch?"),
        chat(app, WHATSAPP, 2, "Bob", now, "on my way"),
    )

    @Test fun listenerFeedsMessagesAndRecentTiles() {
        // One tile shows all conversations and the other shows WhatsApp's recent ones, so each
        // text is expected twice.
        app.store.addTile(MessagesTile(rows = 4))
        app.store.addTile(RecentTile(packageName = WHATSAPP, rows = 4))
        twoChats()
        // Each conversation shows on both tiles.
        compose.onAllNodesWithText("lunch?").assertCountEquals(2)
        compose.onAllNodesWithText("on my way").assertCountEquals(2)
    }

    @Test fun historyOutlivesRestart() {
        app.store.addTile(RecentTile(packageName = WHATSAPP, rows = 4))
        twoChats()
        // Memory is wiped but History's file stays, so what the recreated activity shows must come
        // from the file.
        forgetProcess()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        // Newest first: Bob's chat at now comes before Alice's at now minus 60 000 ms.
        assertEquals(listOf("Bob", "Alice"), History.all.value[WHATSAPP]?.map { it.who })
        compose.onNodeWithText("lunch?").assertExists()
        compose.onNodeWithText("on my way").assertExists()
    }

    @Test fun tappedConversationFiresItsIntent() {
        app.store.addTile(MessagesTile(rows = 4))
        twoChats()
        // Activities started while the launcher came up are dropped, so the next started activity
        // is the one from the tap.
        shadowOf(app).clearNextStartedActivities()
        compose.onNodeWithText("Bob").performClick()
        // The started intent carries the URI that chat() built for id 2, which is Bob's content
        // intent.
        assertEquals(Uri.parse("chat://$WHATSAPP/2"), shadowOf(app).nextStartedActivity.data)
    }

    @Test fun contactTileCallsItsNumber() {
        // With CALL_PHONE granted, the tile's tap can reach TelecomManager's placeCall, which the
        // shadow records.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        app.store.addTile(ContactTile(name = "Anna", number = "+41 79 555 01 02"))
        compose.onNodeWithText("\u2706 Anna").performClick()
        val call = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall
        // The address is a tel: URI holding the number as stored, spaces included.
        assertEquals(Uri.fromParts("tel", "+41 79 555 01 02", null), call.address)
    }
}
