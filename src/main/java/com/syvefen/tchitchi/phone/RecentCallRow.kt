/*
 * Draws one call-log entry as a full-width tappable row with the caller's face, a name line and a
 * type-and-time line. Tapping the row passes the call to onShow unless it has no number, while the
 * optional add-to-contacts link starts an activity from the given context instead.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.ReaderTypography
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.noRippleClickable

/**
 * One recent-call row: photo, caller and what happened. A tap on the row
 * shows the call; calls without a contact name, or listed ones, also get an
 * add-to-contacts link when the number is known.
 */
@Composable
fun RecentCallRow(call: LoggedCall, onShow: (LoggedCall) -> Unit, context: Context, typo: ReaderTypography) {
    Row(
        Modifier.fillMaxWidth()
            .noRippleClickable(onClick = ShowCallAction(call, onShow))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Face(call.name, call.photo, 64.dp)
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column whatever width the face and spacer leave, so the
        // single-line caller name is cut off rather than widening the row.
        Column(Modifier.weight(1f)) {
            T(CallLogRepo.who(context, call), fontSize = typo.nav, maxLines = 1)
            Small(CallLogRepo.typeText(context, call.type) + " · " + CallLogRepo.whenText(context, call.time), maxLines = 2)
            // The link needs a known number and either no name or the listed flag, so a named
            // unlisted call or one with a blank number gets no link.
            if ((call.name.isBlank() || call.listed) && call.number.isNotBlank()) {
                Small(stringResource(R.string.add_to_contacts),
                    modifier = Modifier
                        // Hands the number to the contacts app.
                        .noRippleClickable(onClick = AddContactAction(context, call))
                        .padding(top = 4.dp),
                    color = LocalColors.current.fg)
            }
        }
    }
}
