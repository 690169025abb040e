/*
 * Renders a home-screen tile that lists message conversations collected by the notification
 * listener and builds that tile's long-press menu. MessagesTileView reads the shared Notifications
 * state flows and the app list, picks one of three states (no access, no conversations, or a
 * list), and works out how many ConversationRow entries fit in the tile's height. Every clickable
 * area also routes long presses to the caller's onLongPress, so the tile menu opens from anywhere
 * on the tile. messagesMenuItems changes the tile's stored row setting through app.store and
 * offers a shortcut to the notification access settings.
 */
package com.syvefen.tchitchi.widgets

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.notifications.Conversation
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTileHeight
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.MenuItem
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.rowPadH
import java.util.Locale

/**
 * Messages tile: conversations taken from notifications. Tapping a row opens
 * that conversation, or the app it came from. The number of rows shown fits
 * the tile's height.
 */
@Composable
fun MessagesTileView(tile: MessagesTile, app: App, onLongPress: () -> Unit) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val colors = LocalColors.current
    val connected by Notifications.connected.collectAsState()
    val conversations by Notifications.messages.collectAsState()
    val apps by app.apps.apps.collectAsState()
    // Maps package name to app label and is rebuilt only when the app list changes; if two entries
    // share a package, associate keeps the last one.
    val appName = remember(apps) { apps.associate { it.ref.packageName to it.label } }
    // Access counts as granted while the listener is connected; otherwise hasAccess is checked
    // again each time connected changes.
    val granted = connected || remember(connected) { Notifications.hasAccess(context) }

    // Builds a ripple-free click modifier that always carries onLongPress, so both the tile
    // background and each row open the tile menu on a long press.
    val cardTap = { action: () -> Unit ->
        Modifier.combinedClickable(
            interactionSource = MutableInteractionSource(),
            indication = null,
            onLongClick = onLongPress,
            onClick = action,
        )
    }
    // Once access is granted, a tap on the tile background does nothing, and only the conversation
    // rows react to taps.
    val openAccess = { if (!granted) Notifications.openAccessSettings(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .then(cardTap(openAccess))
            .padding(horizontal = rowPadH, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Total message count across all conversations.
        val totalMessages = conversations.sumOf { it.count }
        // Shows the plain title both before access is granted and when there is nothing to count;
        // otherwise it shows the summed count.
        val headline = when {
            !granted -> stringResource(R.string.widget_messages)
            conversations.isEmpty() -> stringResource(R.string.widget_messages)
            else -> stringResource(R.string.messages_count, totalMessages)
        }
        // Locale.ROOT keeps the lowercasing the same whatever the device language.
        Small(headline.lowercase(Locale.ROOT), maxLines = 1)

        when {
            !granted -> {
                T(
                    stringResource(R.string.messages_allow),
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = typo.title, maxLines = 3,
                )
                // Checked once per composition of this branch and used only to pick which hint
                // string to show.
                val fromFile = remember { Notifications.installedFromFile(context) }
                Small(
                    stringResource(if (fromFile) R.string.messages_allow_file else R.string.messages_allow_hint),
                    modifier = Modifier.padding(top = 6.dp),
                    maxLines = 10,
                )
            }
            conversations.isEmpty() -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    T(stringResource(R.string.messages_none), fontSize = typo.title, color = colors.dim, maxLines = 2)
                }
            }
            else -> {
                // Fit as many rows as the tile height allows.
                val density = LocalDensity.current
                // Falls back to 300dp when no tile height is provided.
                val tileHeight = LocalTileHeight.current ?: 300.dp
                // Line heights are taken as 1.25 times the font size and converted from sp to dp
                // with the current density.
                val titleRow = with(density) { (typo.title * 1.25f).toDp() }
                val previewRow = with(density) { (typo.small * 1.25f).toDp() }
                // Per row: a 12dp top padding + the two lines above. The
                // headline line and 24dp of vertical padding come off the height.
                val rowHeight = 12.dp + titleRow + previewRow
                // Example at a density where 1sp equals 1dp, with title 16sp and small 12sp:
                // titleRow is 20dp, previewRow is 15dp and rowHeight is 47dp, so (300 - 39) / 47 =
                // 5.55, which truncates to 5 rows. The result is never below 1.
                val fit = ((tileHeight - (previewRow + 24.dp)) / rowHeight).toInt().coerceAtLeast(1)
                // When even `fit` rows would not all fit, the overflow line
                // takes one of them, so keep fit-1 conversations around it.
                val clipped = conversations.size > fit
                // Example: with 7 conversations and fit 5, this shows 4 and the overflow line
                // reports 3. With fit 1 it still shows 1 row plus the overflow line.
                val shown = if (clipped) conversations.take((fit - 1).coerceAtLeast(1)) else conversations
                // Each row has its own tap action. If Notifications.open returns false, the app
                // that posted the conversation is launched instead.
                shown.forEach { convo ->
                    val openChat = {
                        if (!Notifications.open(context, convo)) app.apps.launchPackage(convo.packageName)
                    }
                    ConversationRow(convo, appName[convo.packageName], cardTap(openChat))
                }
                val hidden = conversations.size - shown.size
                if (hidden > 0) Small(stringResource(R.string.messages_more, hidden), modifier = Modifier.padding(top = 4.dp), maxLines = 1)
            }
        }
    }
}

/**
 * Shows one conversation as two lines: the name with its message count, followed by the source
 * app's label, and below it a one-line preview of the last message.
 */
@Composable
private fun ConversationRow(convo: Conversation, appLabel: String?, modifier: Modifier) {
    val typo = LocalTypo.current
    val last = convo.lines.lastOrNull()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // Uses the app label when the conversation title is blank. If both are missing, the
            // name is empty.
            val who = convo.title.ifBlank { appLabel.orEmpty() }
            // Because the title is weighted and the label is not, the Row measures the label
            // first, so the title only gets the width that is left.
            T(
                who + if (convo.count > 1) "  ${convo.count}" else "",
                modifier = Modifier.weight(1f, fill = false),
                fontSize = typo.title,
                textAlign = TextAlign.Start,
                maxLines = 1,
                fontWeight = FontWeight.SemiBold,
            )
            // The label appears only for packages found in the installed-app map.
            if (appLabel != null) Small("  $appLabel", maxLines = 1)
        }
        if (last != null) {
            // Prefix the sender unless it is blank or already the conversation title.
            val preview = if (last.sender.isBlank() || last.sender == convo.title) last.text
                else "${last.sender} : ${last.text}"
            // The preview is drawn in the foreground color at 85% opacity so it stands below the
            // title.
            Small(preview, color = LocalColors.current.fg.copy(alpha = 0.85f), maxLines = 1)
        }
    }
}

@Composable
fun messagesMenuItems(tile: MessagesTile, app: App): List<MenuItem> {
    val context = LocalContext.current
    // Cycles the row count from 1 up to 4.
    val nextRows = if (tile.rows >= 4) 1 else tile.rows + 1
    // Example for the first item: it shows the current count and the next value, so 2 gives 3 and
    // 4 wraps to 1; any stored value above 4 also wraps to 1. Choosing the item saves a copy of
    // the tile with the new row count.
    return listOf(
        MenuItem(
            stringResource(R.string.menu_height, tile.rows.toString()),
            "→ $nextRows",
        ) { app.store.replaceTile(tile.copy(rows = nextRows)) },
        MenuItem(stringResource(R.string.messages_access)) {
            // Unlike the tap on the tile, this opens the settings screen even when access is
            // already granted.
            Notifications.openAccessSettings(context)
        },
    )
}
