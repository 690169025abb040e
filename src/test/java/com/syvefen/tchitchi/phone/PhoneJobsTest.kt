/*
 * The phone jobs on the started launcher, with the host of stubs.World (two contacts, three logged
 * calls): the phone screen's people and recent calls, a person's card editing the contact, the
 * keypad placing a call from a tel: link and keeping the newest link for a rotation, sliding a
 * call out of the log, an incoming call handed by telecom to the in-call service and answered on
 * the call screen, a live call's mute and keys with its ongoing notice, the missed-calls notice
 * opening the phone screen over Home, the missed band and its dismissal, and an unknown caller
 * named by the directory stand-in.
 */
package com.syvefen.tchitchi.phone

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Screen
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.World

@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private fun text(id: Int) = app.getString(id)
    private var service: ServiceController<CallService>? = null

    @Before fun host() = World.phone()

    @After fun unbind() { service?.destroy() }

    private fun nav(a: MainActivity): Nav =
        MainActivity::class.java.getDeclaredField("nav").apply { isAccessible = true }.get(a) as Nav

    private fun openPhone() = ActivityScenario.launch(MainActivity::class.java).onActivity { nav(it).push(Screen.Phone()) }

    private fun loggedNumbers(): List<String> =
        app.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER), null, null, null)!!
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** Telecom binds the in-call service and hands it a call from [number] in [state] (ringing); returns what the call asked of telecom. */
    private fun ringing(number: String, state: Int = Call.STATE_RINGING): List<String> {
        val asked = mutableListOf<String>()
        val telecom = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, _ -> asked += m.name; null }
        service = Robolectric.buildService(CallService::class.java).create()
        // What telecom does through the service's binder: hand over its adapter, then the call.
        val binder = IInCallService.Stub.asInterface(service!!.get().onBind(Intent(InCallService.SERVICE_INTERFACE)))
        binder.setInCallAdapter(telecom as IInCallAdapter)
        binder.addCall(
            ParcelableCall.ParcelableCallBuilder().setId("call-1").setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setHandlePresentation(TelecomManager.PRESENTATION_ALLOWED)
                .setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall()
        )
        shadowOf(Looper.getMainLooper()).idle()
        // The service opens the call screen, as the host would show it.
        val screen = shadowOf(app as Application).nextStartedActivity
        assertEquals(CallActivity::class.java.name, screen.component?.className)
        ActivityScenario.launch<CallActivity>(screen)
        return asked
    }

    /** Waits for [n] nodes showing [text]: the lists are read off the main thread. */
    private fun see(text: String, n: Int = 1) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size == n }

    @Test fun phoneScreenListsPeopleAndRecentCalls() {
        openPhone()
        see("Ada Lovelace", 2) // a favourite, and among everyone
        compose.onNodeWithText("Bruno Keller").assertExists()
        compose.onNodeWithText(text(R.string.phone_recent)).performClick()
        see(Calls.pretty("+41 44 123 45 67"))
        compose.onNodeWithText("Ada Lovelace").assertExists()
        // Bruno's card: Edit contact opens the contacts app on his lookup URI.
        compose.onNodeWithText("Bruno Keller").performClick()
        see(text(R.string.contact_edit))
        compose.onNodeWithText(text(R.string.contact_edit)).performClick()
        val edit = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals(ContactsContract.Contacts.CONTENT_LOOKUP_URI.pathSegments, edit.data!!.pathSegments.take(2))
        assertEquals(2L, ContentUris.parseId(edit.data!!))
    }

    @Test fun keypadPlacesTheCallOfATelLink() {
        // DialActivity takes tel: links once the launcher has become the default phone app
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_DIALER)
        lateinit var main: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { main = it; nav(it).push(Screen.Phone()) }
        compose.onNodeWithText(text(R.string.phone_make_default)).performClick()
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        ActivityScenario.launch<DialActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("tel:044111223")).setPackage(app.packageName))
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText(text(R.string.phone_call)).performClick()
        val placed = shadowOf(app.getSystemService(TelecomManager::class.java)).lastOutgoingCall
        assertEquals("0441112233", placed.address.schemeSpecificPart)
    }

    @Test fun dialScreenKeepsTheNewestLinkForARotation() {
        val dial = Robolectric.buildActivity(DialActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("tel:044111223"))).setup()
            .newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tel:0215550000")))
        see("0215550000")
        // Android relaunches a rotated activity with the intent it then holds.
        assertEquals("0215550000", dial.get().intent.data!!.schemeSpecificPart)
    }

    @Test fun slidingACallErasesItFromTheLog() {
        openPhone()
        compose.onNodeWithText(text(R.string.phone_recent)).performClick()
        see("Bruno Keller")
        compose.onNodeWithText("Bruno Keller").performTouchInput { swipeRight() }
        compose.waitUntil { World.PEOPLE[1].second !in loggedNumbers() }
        compose.onNodeWithText("Bruno Keller").assertDoesNotExist()
        assertEquals(2, loggedNumbers().size)
    }

    @Test fun incomingCallShowsTheCallerAndAnswers() {
        val asked = ringing(World.PEOPLE[0].second)
        compose.onNodeWithText("Ada Lovelace").assertExists()
        compose.onNodeWithText(text(R.string.call_answer)).performClick()
        assertTrue("answerCall" in asked)
    }

    @Test fun liveCallMutesSendsKeysAndPostsTheOngoingNotice() {
        val asked = ringing(World.PEOPLE[1].second, Call.STATE_ACTIVE)
        compose.onNodeWithText(text(R.string.call_mic)).performClick()
        compose.onNodeWithText(text(R.string.call_keys)).performClick()
        compose.onNodeWithText("5").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(asked.toString(), asked.containsAll(listOf("mute", "playDtmfTone", "stopDtmfTone")))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val notice = shadowOf(nm).allNotifications.single()
        assertEquals(text(R.string.channel_ongoing), nm.getNotificationChannel(notice.channelId).name)
    }

    @Test fun missedBandListsANewMissedCallUntilSeen() {
        World.logCall("+41 44 555 66 77", CallLog.Calls.MISSED_TYPE, 0)
        openPhone()
        val title = app.getString(R.string.missed_title, Calls.pretty("+41 44 555 66 77"))
        see(title)
        compose.onNodeWithText(text(R.string.missed_seen)).performClick()
        see(title, 0)
        assertTrue(MissedCalls.pending(app).isEmpty())
    }

    @Test fun missedCallNoticeOpensThePhoneScreenOverHome() {
        app.sendBroadcast(Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION).setClass(app, MissedCallReceiver::class.java)
            .putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, 1)
            .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, "+41 44 123 45 67"))
        shadowOf(Looper.getMainLooper()).idle()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        ActivityScenario.launch<MainActivity>(shadowOf(notice.contentIntent).savedIntent).onActivity {
            assertEquals(listOf(Screen.Home, Screen.Phone()), nav(it).stack.toList())
        }
        compose.onNodeWithText(text(R.string.phone_recents)).assertExists()
    }

    @Test fun directoryNamesAnUnknownCaller() {
        app.prefs.directoryKey = "key"
        app.prefs.directoryOn = true
        ringing("+41 44 123 45 67")
        see("Anna Muster")
    }
}
