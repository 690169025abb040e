/*
 * Draws the in-call screen from the shared Calls state flows. CallScreen collects the call list
 * and audio state, picks the main call, and chooses which controls to show from that call's
 * telecom state. Every tap is passed straight back to Calls: answer, refuse, hang up, mute, route,
 * keys and account choice. The last seen call is kept so an ended status can stay up for two
 * seconds before onDone closes the screen. Who draws the caller block, status builds the line
 * under it with a running clock, and simLabel names a phone account. CallActivity hosts the screen
 * and counts itself in Calls.screensShown while it is started.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.os.Bundle
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ReaderTheme
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.VSpace
import kotlinx.coroutines.delay

/** Shows the call screen, from the call service, the notice and the bands; it closes with the call. */
class CallActivity : ComponentActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        enableEdgeToEdge()
        val app = application as App
        setContent {
            val s by app.prefs.settings.collectAsState()
            ReaderTheme(s) { CallScreen(onDone = ::finish) }
        }
    }

    // While the screen is up, the banner over other apps is not needed.
    override fun onStart() {
        super.onStart()
        Calls.screensShown++
        CallNotice.update(this)
    }

    override fun onStop() {
        super.onStop()
        Calls.screensShown--
        CallNotice.update(this)
    }
}

/**
 * The in-call screen: the caller, a keypad, mute and audio route controls, and hang up.
 */
@Composable
fun CallScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val calls by Calls.calls.collectAsState()
    val audio by Calls.audio.collectAsState()
    // The main call may be null; that counts as ended below.
    val call = Calls.main(calls)

    // Keep the call on screen after it ends so the user sees it close rather than vanish.
    var lastCall by remember { mutableStateOf<CallView?>(null) }
    LaunchedEffect(call) {
        if (call != null) lastCall = call
    }
    val ended = call == null || call.state == Call.STATE_DISCONNECTED
    // Keyed on ended, so if the call comes back before the delay runs out, the coroutine is
    // cancelled and onDone is not called.
    LaunchedEffect(ended) {
        if (ended) {
            // A call that was never shown closes the screen at once instead of after two seconds.
            delay(if (call == null && lastCall == null) 0L else 2000L)
            onDone()
        }
    }
    // With no call and none seen yet, nothing is drawn; the effect above then closes the screen at
    // once.
    val current = call ?: lastCall ?: return

    // Keypad state, reset for each new call.
    var showKeys by remember(current.call) { mutableStateOf(false) }
    var typed by remember(current.call) { mutableStateOf("") }
    // A ringing call can only be answered or refused.
    val ringing = !ended && current.state == Call.STATE_RINGING
    // Back is swallowed while the call is ringing.
    BackHandler(enabled = ringing) {}

    Page {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val who = CallNotice.whoText(context, current)
            // The keypad view replaces the caller block. A single space keeps the digits row at
            // its height before anything is typed.
            if (showKeys && !ended) {
                T(who, fontSize = typo.title, maxLines = 1)
                T(
                    typed.ifEmpty { " " },
                    Modifier.fillMaxWidth(),
                    fontSize = typo.header,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                // The typed string is only for display; each key is also sent to Calls.key for
                // this call.
                Keypad(Modifier.weight(1f).fillMaxWidth()) { key ->
                    typed += key
                    Calls.key(current.call, key)
                }
            } else {
                // Weight 1 lets the caller block take all the height the buttons below leave free.
                Who(current, who, status(current, ended), Modifier.weight(1f))
            }

            // Ended is checked first, so a disconnected call never shows buttons, whatever state
            // it last had.
            if (ended) {
                // No buttons on a call that is over; the screen closes itself.
            } else if (ringing) {
                // Two equally weighted buttons.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    BigButton(stringResource(R.string.call_refuse), callRed, Modifier.weight(1f), width = 120.dp) {
                        Calls.refuse(current.call)
                    }
                    BigButton(stringResource(R.string.call_answer), callGreen, Modifier.weight(1f), width = 120.dp) {
                        Calls.answer(current.call)
                    }
                }
            } else if (current.state == Call.STATE_SELECT_PHONE_ACCOUNT) {
                // Ask which line carries the call.
                current.accounts.forEachIndexed { i, id ->
                    BigButton(simLabel(context, id, i), callGreen) {
                        Calls.choose(current.call, id)
                    }
                }
                // Cancelling the account choice hangs the call up rather than leaving it waiting.
                BigButton(stringResource(R.string.action_cancel), callRed) { Calls.hangUp(current.call) }
            } else {
                // Audio is null until the first audio state arrives; null counts as not muted.
                val muted = audio?.isMuted == true
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The mic button shows on in green and off in red, and a tap asks Calls to
                    // flip the mute state.
                    StateButton(
                        stringResource(R.string.call_mic),
                        if (!muted) stringResource(R.string.call_on) else stringResource(R.string.call_off),
                        !muted,
                        Modifier.weight(1f),
                        selectedColor = callGreen,
                        color = callRed,
                    ) { Calls.mute(!muted) }
                    StateButton(
                        if (showKeys) stringResource(R.string.call_keys_hide)
                        else stringResource(R.string.call_keys),
                        null,
                        showKeys,
                        Modifier.weight(1f),
                    ) { showKeys = !showKeys }
                }
                // Only where there is a real choice to make.
                val routes = Calls.routes(audio?.supportedRouteMask ?: 0)
                if (routes.size > 1) {
                    // With no audio state yet, the selected route falls back to 0.
                    RouteRow(routes, audio?.route ?: 0) { r ->
                        Calls.route(r)
                    }
                }

                // Resume is offered only for a held call; hang up is always offered.
                if (current.state == Call.STATE_HOLDING) {
                    BigButton(stringResource(R.string.call_resume), callGreen) { Calls.resume(current.call) }
                }
                BigButton(stringResource(R.string.call_hang_up), callRed, width = 104.dp) {
                    Calls.hangUp(current.call)
                }
            }
        }
    }
}

@Composable
private fun Who(call: CallView, who: String, status: String, modifier: Modifier) {
    val typo = LocalTypo.current
    val c = LocalColors.current
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The face takes the smaller of 42% of the width and 30% of the height; a 360 by 500 dp
        // box gives min(151.2, 150) = 150 dp.
        val face = minOf(maxWidth * 0.42f, maxHeight * 0.3f)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Face(call.name, call.photo, face)
            VSpace(18.dp)
            T(
                who,
                fontSize = typo.header,
                textAlign = TextAlign.Center,
                maxLines = 2,
                lineHeightScale = 1.1f,
            )
            // The number goes under the name only when both are known. An unnamed caller that is
            // not hidden gets the not-in-contacts note instead, and a hidden unnamed caller gets
            // neither line.
            if (call.name.isNotBlank() && call.number.isNotBlank()) {
                Small(Calls.pretty(call.number), maxLines = 1, textAlign = TextAlign.Center)
            } else if (!call.hidden && call.name.isBlank()) {
                Small(
                    stringResource(R.string.call_not_in_contacts),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
            }
            // What the app knows about a listed number: its place and a listed note.
            if (call.listed) {
                // A blank place is dropped so the joined line does not begin with a separator; an
                // empty place leaves just the listed note.
                val known = listOf(call.place, stringResource(R.string.call_listed))
                    .filter { it.isNotBlank() }
                Small(known.joinToString(" · "), maxLines = 2, textAlign = TextAlign.Center)
            }
            VSpace(10.dp)
            T(status, fontSize = typo.title, color = c.dim, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

/**
 * The status line under the caller; while a call is active it shows the elapsed time.
 */
@Composable
private fun status(call: CallView, ended: Boolean): String {
    // Ended wins over any state; a busy call says busy instead of ended.
    if (ended) return stringResource(
        if (call.busy) R.string.call_busy else R.string.call_ended,
    )
    // A call still disconnecting already reads as ended, before the final state arrives.
    if (call.state == Call.STATE_DISCONNECTING) return stringResource(R.string.call_ended)
    return when (call.state) {
        Call.STATE_RINGING -> stringResource(R.string.call_ringing)
        Call.STATE_HOLDING -> stringResource(R.string.call_holding)
        Call.STATE_SELECT_PHONE_ACCOUNT -> stringResource(R.string.call_choose_sim)
        Call.STATE_ACTIVE -> {
            // Seconds since the call connected, refreshed once a second.
            val seconds by produceState(0L, call.connectedAt) {
                while (true) {
                    value = if (call.connectedAt > 0) {
                        (System.currentTimeMillis() - call.connectedAt) / 1000
                    } else {
                        0L
                    }
                    delay(1_000)
                }
            }
            // Minutes do not wrap into hours: 125 seconds gives 2:05 and 3725 gives 62:05.
            val clock = "%d:%02d".format(seconds / 60, seconds % 60)
            "${stringResource(R.string.call_in_call)} · $clock"
        }
        else -> stringResource(R.string.call_dialing)
    }
}

/**
 * Any exception, a missing service or a missing label leaves label null. A null or blank label
 * falls back to a 1-based index, so index 0 becomes SIM 1. Both paths go through the same
 * call_with text.
 */
private fun simLabel(context: Context, account: PhoneAccountHandle, index: Int): String {
    val label = runCatching {
        context.getSystemService(TelecomManager::class.java)
            ?.getPhoneAccount(account)?.label?.toString()
    }.getOrNull()
    return when {
        !label.isNullOrBlank() -> context.getString(R.string.call_with, label)
        else -> context.getString(R.string.call_with, "SIM ${index + 1}")
    }
}
