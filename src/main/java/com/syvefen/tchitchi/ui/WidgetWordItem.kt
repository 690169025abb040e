/*
 * Renders a picker row with the word-widget strings; a tap adds a new WordTile to the app store,
 * then pops navigation back.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.WordTile

/**
 * Picker row for the word widget. Adds a [WordTile] and pops back.
 */
@Composable
fun LazyItemScope.WidgetWordItem(app: App, nav: Nav) {
    // Keyed on app and nav, so recomposition reuses the same lambda until one of them changes.
    val onClick = remember(app, nav) {
        {
            app.store.addTile(WordTile())
            nav.pop()
        }
    }
    TextRow(
        title = stringResource(R.string.widget_word),
        desc = stringResource(R.string.widget_word_desc),
        onClick = onClick,
    )
}
