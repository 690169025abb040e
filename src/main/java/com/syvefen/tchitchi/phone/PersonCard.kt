/*
 * Shows one person's detail screen. It starts from the passed Shown value, then each time refresh
 * changes it reloads people off the main thread and re-matches through Shown.among. Separately, it
 * reads the recent call log and keeps only calls to or from that person's numbers. The list shows
 * the face and name, a call button per number, an edit-or-add contact row once matching has
 * finished, and up to 20 matching calls. Both the system back press and the title's close button
 * go to onBack.
 */
package com.syvefen.tchitchi.phone

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.Rule
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.noRippleClickable
import com.syvefen.tchitchi.ui.rowPadH
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A person's card: face + name, numbers — tap one to call — then the phone's own calls with them. */
@Composable
fun PersonCard(first: Shown, refresh: Int, onCall: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val t = LocalTypo.current
    BackHandler(onBack = onBack)
    // Re-match the shown person against freshly loaded people on each refresh.
    var shown by remember { mutableStateOf(first) }
    // Stays false until the first reload completes, so the contact row is never offered from the
    // unmatched starting value.
    var known by remember { mutableStateOf(false) }
    // Runs once on first composition and again whenever refresh changes; a new value cancels a
    // load still in progress before starting another.
    LaunchedEffect(refresh) {
        shown = withContext(Dispatchers.IO) {
            // The current shown value, not first, is passed in, so each refresh matches against
            // the most recent match.
            Shown.among(loadPeople(ctx), shown)
        }
        // Set after shown is assigned, so the contact row first appears together with the
        // re-matched contactId.
        known = true
    }
    // Read here so the call list reloads whenever re-matching changes the person's numbers, not
    // only on refresh.
    val recentCalls by produceState(emptyList<LoggedCall>(), shown.numbers, refresh) {
        value = withContext(Dispatchers.IO) {
            // Both sides are reduced with CallLogRepo.tail, so a log entry matches when its tail
            // equals the tail of any of the person's numbers even if the full strings differ; the
            // set makes each membership check cheap.
            val numbers = shown.numbers.map { CallLogRepo.tail(it.second) }.toSet()
            // Only the 300 entries this query returns are scanned, so matching calls outside them
            // never appear. Blank numbers are dropped before tailing, and the list stops at 20
            // matches.
            CallLogRepo.query(ctx, 300)
                .filter { it.number.isNotBlank() && CallLogRepo.tail(it.number) in numbers }
                .take(20)
        }
    }
    Page {
        Column(
            Modifier
                .fillMaxSize()
                // Consume taps without a ripple.
                .noRippleClickable { }
                .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ScreenTitle(stringResource(R.string.widget_phone), onBack = onBack)
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                // The person — face + name
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Face(shown.name, shown.photo, 96.dp)
                        Spacer(Modifier.width(14.dp))
                        // The weight gives the name all the width left after the 96 dp face and
                        // spacer, wrapping to at most three lines.
                        T(shown.name, Modifier.weight(1f), fontSize = t.nav, maxLines = 3)
                    }
                }
                // Each number — label, number, then a big full-width call button
                items(shown.numbers, key = { "n" + it.second }) { (label, number) ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        val pretty = Calls.pretty(number)
                        // Skipped only when there is no label and the formatted number equals the
                        // name, for example a person whose name is that number, so the same text
                        // isn't shown twice.
                        if (label.isNotBlank() || pretty != shown.name) {
                            Small(
                                if (label.isNotBlank()) "$label · $pretty" else pretty,
                                color = LocalColors.current.fg,
                                maxLines = 2
                            )
                        }
                        BigButton(stringResource(R.string.phone_call), callGreen) {
                            // Receives the raw number, not the formatted one.
                            onCall(number)
                        }
                    }
                }
                // When there is no contactId and no numbers, this item renders nothing.
                if (known) item {
                    // A saved contact can be edited; otherwise offer to add the first number to contacts.
                    val cid = shown.contactId
                    if (cid != null) {
                        TextRow(stringResource(R.string.contact_edit), style = t.title) { Calls.editContact(ctx, cid) }
                    } else shown.numbers.firstOrNull()?.let { (_, number) ->
                        TextRow(stringResource(R.string.add_to_contacts), style = t.title) { Calls.addToContacts(ctx, number) }
                    }
                }
                // The phone's own calls with this person
                item {
                    Rule(Modifier.padding(horizontal = 14.dp))
                    Small(
                        stringResource(R.string.person_calls),
                        Modifier.padding(horizontal = rowPadH, vertical = 10.dp)
                    )
                    // Because recentCalls starts as an empty list, this message also shows while
                    // the log is still loading.
                    if (recentCalls.isEmpty()) Small(stringResource(R.string.recent_none), Modifier.padding(horizontal = rowPadH))
                }
                // Keyed by call id, so rows keep their identity when a refresh reloads the list.
                items(recentCalls, key = { it.id }) { c ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 8.dp)) {
                        T(CallLogRepo.whenText(ctx, c.time), fontSize = t.title, maxLines = 2)
                        Small(CallLogRepo.typeText(ctx, c.type), maxLines = 1)
                    }
                }
            }
        }
    }
}
