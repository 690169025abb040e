/*
 * The word tile and its screen: the tile opens the screen, where a typed word is looked up in the
 * Littré dictionary online, in the browser.
 */
package com.syvefen.tchitchi.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.WordTile
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ReaderTextField
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH
import java.util.Locale

/**
 * Draws a fixed label and description only: a tap opens the word screen and a long press is handed
 * to the caller.
 */
@Composable
fun WordTileView(tile: WordTile, nav: Nav, onLongPress: () -> Unit) {
    // The clickable is given its own interaction source and a null indication, so a press draws no
    // ripple on the tile.
    Column(
        Modifier
            .fillMaxSize()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongPress,
                onClick = { nav.push(Screen.Word) },
            )
            .padding(horizontal = rowPadH, vertical = 12.dp),
    ) {
        Small(stringResource(R.string.widget_word).lowercase(Locale.ROOT), maxLines = 1)
        // The description doubles as the search field's placeholder on the word screen.
        T(stringResource(R.string.widget_word_desc), fontSize = LocalTypo.current.title, maxLines = 2)
    }
}

@Composable
fun WordScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    // The typed word lives only in composition, so it starts empty each time the screen is opened.
    var word by remember { mutableStateOf("") }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.widget_word), onBack = { nav.pop() })
            // Pressing Go on the keyboard and tapping the row below both call openInLittre with
            // the same current word.
            ReaderTextField(
                word,
                { word = it },
                Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 10.dp),
                placeholder = stringResource(R.string.widget_word_desc),
                imeAction = ImeAction.Go,
                onImeAction = { openInLittre(context, word) },
            )
            // Tapping this row with an empty or blank word opens nothing, because openInLittre
            // returns early.
            TextRow(stringResource(R.string.open_in_littre), onClick = { openInLittre(context, word) })
        }
    }
}

/** Opens [word]'s entry of the Littré online; a blank word opens nothing. */
private fun openInLittre(context: Context, word: String) {
    // A word of spaces only, such as "   ", also counts as blank here.
    if (word.isBlank()) return
    // The word is trimmed and then percent-encoded as UTF-8, so " été " becomes the path segment
    // "%C3%A9t%C3%A9", and a space inside a word becomes "%20".
    val page = Uri.parse("https://www.littre.org/definition/" + Uri.encode(word.trim()))
    // With no browser to open the page, startActivity throws and runCatching drops the error.
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
