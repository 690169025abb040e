/*
 * Shows a scrollable list of theme cards, each drawn in its own palette, and marks the one whose
 * id matches the collected settings.theme. Tapping a card writes that id to app.prefs.theme, and
 * the selection follows whenever the settings flow next emits. When directory is true, the
 * directory rows sit above the cards, and they can raise a key prompt through the local askKey
 * flag.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.phone.DirectoryKeyPrompt
import com.syvefen.tchitchi.phone.DirectoryRows

/** Theme picker: one card per palette with its name and five sample tiles; optionally
 * preceded by the directory settings rows. */
@Composable
fun ThemesScreen(nav: Nav, app: App, directory: Boolean = false) {
    // Collecting as state recomposes the screen on every emission, so the selected card always
    // reflects the latest settings.
    val settings by app.prefs.settings.collectAsState()
    // DirectoryRows sets this flag through its callback and DirectoryKeyPrompt clears it through
    // its own; remember keeps it only while this screen stays composed.
    var askKey by remember { mutableStateOf(false) }
    // System back does the same as the title's back action: both pop the navigation stack.
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.menu_theme), { nav.pop() })
        // weight(1f) gives the list only the height left under the title, so it scrolls instead of
        // overflowing.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = PAGE_MARGIN, end = PAGE_MARGIN, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Optional directory section above the theme list.
            if (directory) item(key = "directory") {
                // A fixed key keeps this block's identity separate from the theme items.
                Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                    Rule()
                    DirectoryRows(app.prefs) { askKey = true }
                }
            }
            // LazyColumn rejects duplicate keys, so every id in Themes.all must be unique.
            items(Themes.all, key = { it.id }) { t ->
                val selectedTheme = t.id == settings.theme
                // Background comes from the theme itself, but the border colour comes from the
                // current palette: 4dp in fg when selected, 1dp in rule otherwise.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(t.bg)
                        .border(if (selectedTheme) 4.dp else 1.dp,
                            if (selectedTheme) LocalColors.current.fg else LocalColors.current.rule)
                        .noRippleClickable { app.prefs.theme = t.id }
                        .padding(14.dp),
                ) {
                    // The check-mark prefix is a second, text-only selection cue.
                    T(
                        (if (selectedTheme) "✓ " else "") + stringResource(t.name),
                        fontSize = LocalTypo.current.title, color = t.fg,
                        textAlign = TextAlign.Start, maxLines = 1,
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(5) {
                            // Each tile gets weight 1 and a square aspect ratio, so the five
                            // samples t.tile(0) to t.tile(4) split the row width equally.
                            Box(Modifier.weight(1f).aspectRatio(1f).background(t.tile(it)))
                        }
                    }
                }
            }
        }
        }
        // Key prompt requested from the directory rows.
        if (askKey) DirectoryKeyPrompt(app.prefs) { askKey = false }
    }
}
