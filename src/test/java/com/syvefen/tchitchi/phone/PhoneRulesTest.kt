/*
 * The rules the phone jobs rest on: which numbers the directory takes and what it reads from its
 * reply, which call stands out and where speaker-off goes, a call banner closed for a call staying
 * closed, which missed calls still wait, and how the call log matches numbers and counts days.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.telecom.Call
import android.telecom.CallAudioState
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.syvefen.tchitchi.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Pure checks on Directory, Calls, CallBanner, MissedCalls and CallLogRepo helpers, without a live
 * call.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneRulesTest {
    @Test fun directoryNormalizesSwissNumbersOnly() {
        // International with a plus sign, national with a leading 0, the 0041 prefix and bare
        // digits must all reduce to the same 11 digits.
        for (n in listOf("+41 44 123 45 67", "044 123 45 67", "0041 44 123 45 67", "41441234567")) {
            assertEquals(n, "41441234567", Directory.normalize(n))
        }
        // Empty, French in both prefix forms, one digit short, one digit long and a short number
        // must all give null.
        for (n in listOf("", "+33 1 23 45 67 89", "0033 1 23 45 67 89", "4144123456", "+41 44 123 45 678", "123")) {
            assertNull(n, Directory.normalize(n))
        }
    }

    @Test fun directoryReadsTheEntryOfTheNumber() {
        // The second entry has the right number but no name, and the test expects it to be passed
        // over for the third entry, whose number has spaces.
        val xml = """<feed>
            <entry><tel:type>Person</tel:type><tel:name>Other</tel:name><tel:phone>+41440000000</tel:phone></entry>
            <entry><tel:type>Person</tel:type><tel:phone>+41441234567</tel:phone></entry>
            <entry><tel:type>Person</tel:type><tel:firstname>Anna</tel:firstname><tel:name>Muster</tel:name>
              <tel:city>Z&amp;rich</tel:city><tel:phone>+41 44 123 45 67</tel:phone></entry>
            <entry><tel:type>Organisation</tel:type><tel:name>Bäckerei &amp; Co</tel:name><tel:phone>+41315550199</tel:phone></entry>
            </feed>"""
        // The first name and name are joined with a space, and the escaped ampersand in the city
        // is read as a plain ampersand.
        assertEquals(Directory.Entry("Anna Muster", "Z&rich"), Directory.parse(xml, "41441234567"))
        // An organisation gives its name alone and an empty city.
        assertEquals(Directory.Entry("Bäckerei & Co", ""), Directory.parse(xml, "41315550199"))
        assertNull(Directory.parse(xml, "41449999999"))
    }

    @Test fun mainCallAndSpeakerOff() {
        // Ringing beats active, active beats holding, the first of two equal calls wins, the
        // unknown state 99 loses to disconnected, and an empty list gives -1.
        assertEquals(1, Calls.mainIndex(listOf(Call.STATE_ACTIVE, Call.STATE_RINGING)))
        assertEquals(1, Calls.mainIndex(listOf(Call.STATE_HOLDING, Call.STATE_ACTIVE)))
        assertEquals(0, Calls.mainIndex(listOf(Call.STATE_ACTIVE, Call.STATE_ACTIVE)))
        assertEquals(1, Calls.mainIndex(listOf(99, Call.STATE_DISCONNECTED)))
        assertEquals(-1, Calls.mainIndex(emptyList()))

        val bt = CallAudioState.ROUTE_BLUETOOTH
        val wired = CallAudioState.ROUTE_WIRED_HEADSET
        // Bluetooth wins over wired, and wired wins over earpiece. With neither Bluetooth nor
        // wired available, even with no routes at all, the result is ROUTE_WIRED_OR_EARPIECE.
        assertEquals(bt, Calls.routeOffSpeaker(bt or wired or CallAudioState.ROUTE_SPEAKER))
        assertEquals(wired, Calls.routeOffSpeaker(wired or CallAudioState.ROUTE_EARPIECE))
        assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, Calls.routeOffSpeaker(CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, Calls.routeOffSpeaker(0))
    }

    @Test fun bannerClosedOnceTheCallConnectedStaysClosed() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Overlay permission is granted here so that show can add its window.
        ShadowSettings.setCanDrawOverlays(true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java))
        val connected = System.currentTimeMillis()
        CallBanner.show(context, "Ada", 0)
        // The first show has 0 as its connected time; the second show passes the real connected
        // time.
        CallBanner.show(context, "Ada", connected)
        val close = ArrayList<View>()
        // The close control is found by its content description.
        windows.views.single().findViewsWithText(close, context.getString(R.string.banner_close), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        close.single().performClick()
        // Showing again for the same connected time after closing must add no window.
        CallBanner.show(context, "Ada", connected)
        assertEquals(emptyList<View>(), windows.views)
        // The banner's state is cleared so it cannot leak into other tests.
        CallBanner.gone()
    }

    /**
     * Type 3 is CallLog.Calls.MISSED_TYPE.
     */
    private fun missed(id: Long, number: String, time: Long) = LoggedCall(id, number, "", "", 3, time)

    @Test fun missedCallsWaitUntilDismissedOldOrCalledBack() {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        // The misses are 1, 2, 3 and 72 hours old, and call 3 has a hidden, empty number.
        val calls = listOf(missed(1, "+41441234567", now - hour), missed(2, "0791112233", now - 2 * hour),
            missed(3, "", now - 3 * hour), missed(4, "0311112233", now - 72 * hour))
        // Id 2 is dismissed and id 4, at 72 hours, is too old, so only 1 and 3 still show.
        assertEquals(listOf(1L, 3L), MissedCalls.visible(calls, setOf(2L), now).map { it.id })
        // Called back after the miss settles it; a call before it does not; a hidden caller always waits.
        val spoken = listOf("044 123 45 67" to now, "0791112233" to now - 5 * hour)
        val same = { a: String, b: String -> CallLogRepo.tail(a) == CallLogRepo.tail(b) }
        // Call 1, missed 1 h ago, matches the tail of "044 123 45 67" spoken at now, so it is
        // settled. Call 2's number was spoken 5 h ago, before its miss 2 h ago.
        assertEquals(listOf(2L, 3L), MissedCalls.unsettled(calls.take(3), spoken, same).map { it.id })
    }

    @Test fun callLogMatchesNumberTailsAndCountsDays() {
        val log = listOf(1L to "+33 6 12 34 56 78", 2L to "06 12 34 56 78", 3L to "", 4L to "112", 5L to "0791112233")
        // Both French forms share their tail with 0033612345678, while 0791112233 does not.
        assertEquals(listOf(1L, 2L), CallLogRepo.callsOf(log, listOf("0033612345678")))
        // The empty query number matches nothing, not even call 3's empty number.
        assertEquals(listOf(4L), CallLogRepo.callsOf(log, listOf("112", "")))

        // Builds a local time on a given March day and hour, with minutes set to zero.
        val at = { day: Int, hour: Int -> Calendar.getInstance().apply { set(2026, Calendar.MARCH, day, hour, 0) }.timeInMillis }
        // Days are counted across calendar midnights, not in 24-hour spans: 1 am to 11 pm on the
        // same day gives 0, 11 pm to 1 am the next day gives 1, and a time after now gives -1.
        assertEquals(0, CallLogRepo.daysAgo(at(10, 1), at(10, 23)))
        assertEquals(1, CallLogRepo.daysAgo(at(9, 23), at(10, 1)))
        assertEquals(6, CallLogRepo.daysAgo(at(1, 12), at(7, 12)))
        assertEquals(-1, CallLogRepo.daysAgo(at(11, 12), at(10, 12)))
    }
}
