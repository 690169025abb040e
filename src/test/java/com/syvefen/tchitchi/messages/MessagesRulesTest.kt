/*
 * Rules the messages jobs rest on: History.merge (last line per conversation, sender prefix, no
 * repeats within two minutes, KEEP newest per app) and Notifications.build's grouping.
 */
package com.syvefen.tchitchi.messages

import android.app.Notification
import android.content.Context
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.syvefen.tchitchi.notifications.Conversation
import com.syvefen.tchitchi.notifications.History
import com.syvefen.tchitchi.notifications.MessageLine
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.notifications.Recent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Pure rule checks on History.merge and Notifications.build, fed with hand-built conversations and
 * notifications.
 */
@RunWith(RobolectricTestRunner::class)
class MessagesRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The key is "k" plus the time, the count is the number of lines, and the last field is null.
     */
    private fun convo(title: String, time: Long, vararg lines: MessageLine) =
        Conversation("k$time", WHATSAPP, title, lines.toList(), lines.size, time, null)

    @Test fun historyMergeKeepsLastLinesWithoutRepeats() {
        // History already holds Alice's "hi" from 1 000 ms.
        val kept = mapOf(WHATSAPP to listOf(Recent("Alice", "hi", 1_000L)))
        val merged = History.merge(kept, listOf(
            convo("Alice", 100_000L, MessageLine("Alice", "hi")),               // same within 2 min: skipped
            convo("Family", 200_000L, MessageLine("Bob", "x"), MessageLine("Eve", "dinner")),
            convo("", 300_000L, MessageLine("Carl", "yo")),                     // blank title: sender
            convo("Alice", 400_000L, MessageLine("Alice", "hi")),               // same text, later: kept
        ))
        // Alice at 100 000 ms is 99 s after the kept 1 000 ms entry, so it is skipped; at 400 000
        // ms the gap is 399 s, so it is kept. Family keeps only its last line, "Eve : dinner",
        // prefixed with its sender. The blank-titled chat takes Carl's name. Of the four
        // candidates, the three newest remain, newest first, and the 1 000 ms entry is gone.
        assertEquals(
            listOf(Recent("Alice", "hi", 400_000L), Recent("Carl", "yo", 300_000L), Recent("Family", "Eve : dinner", 200_000L)),
            merged[WHATSAPP],
        )
        // This assertion also requires KEEP to be 3.
        assertEquals(History.KEEP, merged[WHATSAPP]!!.size)
    }

    /** A title/text notification (no messaging style) with a message number. */
    private fun plain(title: String, text: String, number: Int, time: Long): StatusBarNotification {
        // There is no messaging style, so build has only the title, the text and the number 2.
        val n = Notification.Builder(ctx, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(text).setNumber(number).build()
        return StatusBarNotification(WHATSAPP, WHATSAPP, 9, null, 10_100, 0, n, Process.myUserHandle(), null, time)
    }

    @Test fun buildGroupsByAppAndTitle() {
        val raw = listOf(
            chat(ctx, WHATSAPP, 1, "Alice", 1_000L, "a1", "a2", group = "g"),
            chat(ctx, WHATSAPP, 2, "Alice", 5_000L, "a3", group = "g"),
            chat(ctx, WHATSAPP, 3, "Bob", 3_000L, "b1", group = "g"),
            chat(ctx, WHATSAPP, 4, "3 new messages", 6_000L, "s", group = "g", summary = true),
            chat(ctx, "org.telegram.messenger", 5, "Alice", 2_000L, "t1"),
            chat(ctx, "com.google.android.dialer", 6, "Call", 7_000L, "ongoing", ongoing = true),
            chat(ctx, "com.example.weather", 7, "Rain", 8_000L, "rain"),
            chat(ctx, ctx.packageName, 8, "Missed", 9_000L, "own"),
            plain("Carol", "call me", 2, 500L),
        )
        // build gets the launcher's own package and returns the conversations plus a message count
        // per app.
        val (conversations, counts) = Notifications.build(ctx.packageName, raw)
        // WhatsApp's two Alice notifications in group g merge into one conversation at the later
        // time, 5 000. Telegram's Alice stays apart because it comes from another app. The
        // summary, the ongoing call, the weather notice and the launcher's own notice are all
        // expected to be absent. The rest are ordered newest first.
        assertEquals(listOf("Alice" to 5_000L, "Bob" to 3_000L, "Alice" to 2_000L, "Carol" to 500L),
            conversations.map { it.title to it.time })
        val alice = conversations.first()
        // Lines from ids 1 and 2 are joined in the order of their notifications.
        assertEquals(listOf("a1", "a2", "a3"), alice.lines.map { it.text })
        assertEquals(3, alice.count)
        // The merged conversation takes the key of its newest notification, id 2 at 5 000.
        assertEquals(raw[1].key, alice.key)
        assertEquals(listOf(MessageLine("", "call me")), conversations.last().lines)
        // The WhatsApp count is Alice 3 plus Bob 1 plus Carol's notification number 2, which gives
        // 6; Telegram's single line gives 1.
        assertEquals(mapOf(WHATSAPP to 6, "org.telegram.messenger" to 1), counts)
    }
}
