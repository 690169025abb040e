/*
 * Renders a home-screen tile that lists the latest chats or calls for one package, along with that
 * tile's long-press menu. RecentTileView combines several state flows: listener connection, stored
 * history, live notifications and installed apps. For dialler packages whose call log can be read,
 * it loads call-log entries on the IO dispatcher instead of using notification history. It then
 * shows one of three layouts: an access prompt, an empty message, or one RecentRow per entry.
 * Tapping a row tries to open the matching live notification and falls back to launching the app,
 * while recentMenuItems cycles the tile height and links to the access settings.
 */
package com.syvefen.tchitchi.widgets

import android.text.format.DateUtils
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.notifications.History
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.notifications.Recent
import com.syvefen.tchitchi.phone.CallLogRepo
import com.syvefen.tchitchi.phone.rememberCallLogTick
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.MenuItem
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rowPadH
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The "recent calls/messages" widget: shows the last chats of one app,
// taken from notifications.History.

@Composable
fun RecentTileView(tile: RecentTile, app: App, onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val c = LocalColors.current
    // Keyed on Unit, so History.load runs once each time the tile enters composition; its result
    // arrives through History.all below.
    LaunchedEffect(Unit) { History.load(ctx) }
    val connected by Notifications.connected.collectAsState()
    val all by History.all.collectAsState()
    val live by Notifications.messages.collectAsState()
    val installed by app.apps.apps.collectAsState()
    // Falls back to the raw package name when the package is missing from the installed list, and
    // is recomputed only when that list or the package changes.
    val tileLabel = remember(installed, tile.packageName) {
        installed.firstOrNull { it.ref.packageName == tile.packageName }?.label ?: tile.packageName
    }
    // Dialler tiles show the call log instead of notifications when it can be
    // read. Keyed on the call-log tick so a new call refreshes the list.
    val callTick = rememberCallLogTick()
    val useLog = tile.packageName in Notifications.DIALERS && CallLogRepo.canRead(ctx)
    // Starts as an empty list and restarts whenever callTick or useLog changes, so until the IO
    // read finishes a dialler tile shows the empty message.
    val callLog by produceState(emptyList<Recent>(), callTick, useLog) {
        value = if (!useLog) emptyList()
        else withContext(Dispatchers.IO) {
            // Asks for three entries and maps each one to Recent (caller, type text, time), so
            // call rows render exactly like notification history rows.
            CallLogRepo.recent(ctx, 3).map {
                Recent(CallLogRepo.who(ctx, it), CallLogRepo.typeText(ctx, it.type), it.time)
            }
        }
    }
    val granted = useLog || connected || remember(connected) { Notifications.hasAccess(ctx) }
    // A package with no stored history yields an empty list rather than null, which leads to the
    // empty-state branch.
    val recents = if (useLog) callLog else all[tile.packageName] ?: emptyList()
    // Tap runs the given action; long-press opens the tile menu.
    val tap = remember(onLongPress) {
        { action: () -> Unit ->
            Modifier.combinedClickable(
                interactionSource = MutableInteractionSource(),
                indication = null,
                onLongClick = onLongPress,
                onClick = action,
            )
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .then(tap { if (!granted) Notifications.openAccessSettings(ctx) else app.apps.launchPackage(tile.packageName) })
            .padding(horizontal = rowPadH, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        T(tileLabel, fontSize = typo.title, textAlign = TextAlign.Start, maxLines = 1, fontWeight = FontWeight.SemiBold)
        if (!granted) {
            Small(
                stringResource(R.string.messages_allow),
                modifier = Modifier.padding(top = 6.dp),
                maxLines = 3,
            )
            // Remembered for the lifetime of this composition, so the install-source check runs
            // once and only chooses which hint string to show.
            val byFile = remember { Notifications.installedFromFile(ctx) }
            Small(
                stringResource(if (byFile) R.string.messages_allow_file else R.string.messages_allow_hint),
                modifier = Modifier.padding(top = 6.dp),
                maxLines = 10,
            )
            // Returning from the Column lambda here leaves only the label and the two hints on
            // screen.
            return@Column
        }
        if (recents.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                T(
                    stringResource(R.string.recent_none),
                    fontSize = typo.title,
                    color = c.dim,
                    maxLines = 2,
                )
            }
            return@Column
        }
        recents.forEach { r ->
            RecentRow(
                recent = r,
                modifier = tap {
                    // Matching is by package and by a title equal to the row's who, and the first
                    // match wins, so two conversations with the same title both open the first
                    // one.
                    val conversation = live.firstOrNull {
                        it.packageName == tile.packageName && it.title == r.who
                    }
                    // Launching the app is the fallback when no live notification matches or when
                    // Notifications.open reports failure.
                    if (conversation == null || !Notifications.open(ctx, conversation)) {
                        app.apps.launchPackage(tile.packageName)
                    }
                },
            )
        }
    }
}

@Composable
private fun RecentRow(recent: Recent, modifier: Modifier) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    // Read on every recomposition, so an entry moves from one stamp format to another only when
    // the row recomposes.
    val now = System.currentTimeMillis()
    // Compact stamp relative to now: time only today, weekday and time within
    // the last six days, abbreviated date for anything older.
    val flags = when {
        DateUtils.isToday(recent.time) -> DateUtils.FORMAT_SHOW_TIME
        // The window is 518,400,000 ms: an entry from three days ago shows weekday and time, while
        // one from seven days ago shows only the abbreviated date.
        now - recent.time < 6 * DateUtils.DAY_IN_MILLIS ->
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL
        else -> DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE
    }
    // Keyed on both time and flags, so an entry that crosses into a different age bucket is
    // formatted again.
    val stamp = remember(recent.time, flags) {
        DateUtils.formatDateTime(ctx, recent.time, flags)
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            T(
                text = recent.who,
                modifier = Modifier.weight(1f, fill = false),
                fontSize = typo.title,
                textAlign = TextAlign.Start,
                maxLines = 1,
            )
            // The two leading spaces are the only gap between the name and the stamp.
            Small(
                "  $stamp",
                maxLines = 1,
            )
        }
        // A blank text skips the second line entirely instead of drawing an empty one.
        if (recent.text.isNotBlank()) {
            Small(
                recent.text,
                color = LocalColors.current.fg.copy(alpha = 0.85f),
                maxLines = 1,
            )
        }
    }
}

@Composable
fun recentMenuItems(tile: RecentTile, app: App): List<MenuItem> {
    val ctx = LocalContext.current
    // Height cycles through 1 to 4: for example, 2 goes to 3 and 4 wraps to 1, and any value above
    // 4 also wraps to 1.
    val next = if (tile.rows >= 4) 1 else tile.rows + 1
    return listOf(
        MenuItem(
            stringResource(R.string.menu_height, tile.rows.toString()),
            "→ $next",
        ) { app.store.replaceTile(tile.copy(rows = next)) },
        MenuItem(stringResource(R.string.messages_access)) {
            Notifications.openAccessSettings(ctx)
        },
    )
}
