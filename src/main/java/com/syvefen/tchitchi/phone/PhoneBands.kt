/*
 * Shows the phone's state on screen: a green band for a live call, a band listing missed calls
 * that still await action, and a phone tile with a missed-call count. The live call comes from the
 * Calls.calls flow. The missed calls come from MissedCalls.pending, which is read on the IO
 * dispatcher. That read runs again whenever the call-log tick or the MissedCalls.dismissals flow
 * changes. Dismissing or calling back from a band goes through MissedCalls.dismiss, and the tile
 * counts the same pending list, so both views draw on one source.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalPadH
import com.syvefen.tchitchi.ui.LocalPalette
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.ReaderColors
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.noRippleClickable
import com.syvefen.tchitchi.ui.onColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Screen bands: the live call, and any missed calls still waiting for action.
 * Both only render when there is something to show. */
@Composable
fun PhoneBands(onMore: () -> Unit, gapBelow: Dp = 0.dp) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    // The call band recomposes on each emission of Calls.calls; when Calls.main returns null, the
    // call band is skipped entirely.
    val calls by Calls.calls.collectAsState()
    Calls.main(calls)?.let { call ->
        if (call.state != android.telecom.Call.STATE_DISCONNECTED) {
            val who = CallNotice.whoText(ctx, call)
            val text = stringResource(
                if (call.state == android.telecom.Call.STATE_RINGING) R.string.band_ringing
                else R.string.band_in_call,
                who
            )
            // Tapping the call band opens the call screen through Calls.openScreen.
            T(
                text,
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = 10.dp)
                    .tileColor(callGreen)
                    .noRippleClickable { Calls.openScreen(ctx) }
                    .padding(horizontal = 18.dp, vertical = 18.dp),
                typo.title, Color.White, maxLines = 3
            )
        }
    }

    // Reload when the call log changes or `dismissals` updates.
    val dismissals by MissedCalls.dismissals.collectAsState()
    val tick = rememberCallLogTick()
    // Because tick and dismissals are keys, changing either one restarts the producer. The list
    // starts empty, so the missed band stays hidden until the first load ends.
    val missed by produceState<List<LoggedCall>>(emptyList(), tick, dismissals) {
        value = withContext(Dispatchers.IO) { MissedCalls.pending(ctx) }
    }
    // This early return only skips the missed-call band; the call band above has already been
    // emitted.
    if (missed.isEmpty()) return
    // Show at most three; the rest are summed up in a "more" line.
    val shown = missed.take(3)
    // The band takes the palette's accent colour.
    val accent = LocalPalette.current.accent
    // This contrast colour is shared by the avatar borders, the time lines and the "more" line, so
    // they all stay readable on the accent.
    val onAccent = onColor(accent)
    // Avatar backdrop: the first tile colour that differs from the accent, else the background.
    val avatarBg = LocalPalette.current.tiles.firstOrNull { it != accent } ?: LocalPalette.current.bg
    // Everything inside reads accent as its background, onAccent as its foreground and 18 dp of
    // horizontal padding.
    CompositionLocalProvider(
        LocalColors provides ReaderColors(bg = accent, fg = onAccent),
        LocalPadH provides 18.dp
    ) {
        // The outer bottom padding is the caller's gapBelow, which defaults to zero.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(bottom = gapBelow).tileColor(accent)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each missed call adds two rows, one for who called and when, and one for actions.
            // The 16 dp spacing falls between every row.
            shown.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Face(c.name, c.photo, 72.dp, Modifier.border(2.dp, onAccent), avatarBg)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank number means the caller is hidden, so the hidden-caller text is
                        // shown instead of a name.
                        T(
                            if (c.number.isBlank()) stringResource(R.string.missed_hidden)
                            else stringResource(R.string.missed_title, CallLogRepo.who(ctx, c)),
                            fontSize = typo.title, maxLines = 2
                        )
                        Small(CallLogRepo.whenText(ctx, c.time), color = onAccent, maxLines = 1)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Call back is offered only when there is a number. It dismisses that call's
                    // id first and then places the call. With weights of 2 and 1 it takes two
                    // thirds of the row; without it, the seen button fills the row.
                    if (c.number.isNotBlank()) BigButton(
                        stringResource(R.string.missed_call_back), callGreen, Modifier.weight(2f), 72.dp
                    ) { MissedCalls.dismiss(ctx, listOf(c.id)); Calls.place(ctx, c.number) }
                    StateButton(stringResource(R.string.missed_seen), null, false, Modifier.weight(1f), 72.dp) {
                        MissedCalls.dismiss(ctx, listOf(c.id))
                    }
                }
            }
            // With 5 pending calls, 3 are listed and the "more" line shows 2; tapping that line
            // runs onMore.
            if (missed.size > 3) {
                Small(
                    stringResource(R.string.missed_more, missed.size - 3),
                    Modifier.noRippleClickable { onMore() },
                    onAccent, 2
                )
            }
        }
    }
}

/** Phone icon, a badge with how many missed calls await, its name at the bottom. */
@Composable
fun PhoneTileView(onClick: () -> Unit, onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val colors = LocalColors.current
    val tick = rememberCallLogTick()
    val dismissals by MissedCalls.dismissals.collectAsState()
    // This loads the whole pending list and keeps only its size. It starts at 0, so no badge
    // appears until the load finishes.
    val missed by produceState(0, tick, dismissals) {
        value = withContext(Dispatchers.IO) { MissedCalls.pending(ctx).size }
    }
    BoxWithConstraints(
        Modifier.fillMaxSize().combinedClickable(
            interactionSource = remember { MutableInteractionSource() }, indication = null,
            onLongClick = onLongPress, onClick = onClick
        )
    ) {
        // The icon is scaled from the smaller side. For a 100×80 dp tile, s is 80, the icon is 36
        // dp and it is lifted by 8 dp.
        val s = minOf(maxWidth, maxHeight)
        Image(painterResource(R.drawable.ic_call), null, Modifier.align(Alignment.Center).padding(bottom = s * 0.1f).size(s * 0.45f), colorFilter = ColorFilter.tint(colors.fg))
        // The badge is drawn only when at least one missed call is pending.
        if (missed > 0) {
            T(
                missed.toString(),
                Modifier.align(Alignment.TopEnd).padding(end = 12.dp, top = 6.dp),
                typo.title * 1.25f, textAlign = TextAlign.End, maxLines = 1
            )
        }
        // The label sits at the bottom start across the full width, limited to one line.
        T(
            stringResource(R.string.widget_phone),
            Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .padding(start = 10.dp, end = 8.dp, bottom = 6.dp),
            typo.small, textAlign = TextAlign.Start, maxLines = 1
        )
    }
}
