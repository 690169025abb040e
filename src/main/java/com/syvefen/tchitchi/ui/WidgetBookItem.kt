/*
 * Renders a picker row with the book-widget strings; a tap adds a new BookTile to the app store,
 * then pops navigation back.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.BookTile

/**
 * Picker row for the book widget. Adds a [BookTile] and pops back.
 */
@Composable
fun LazyItemScope.WidgetBookItem(app: App, nav: Nav) {
    // Keyed on app and nav, so the lambda is rebuilt only when either changes; the tile is added
    // before the pop.
    val onClick = remember(app, nav) {
        {
            app.store.addTile(BookTile())
            nav.pop()
        }
    }
    TextRow(
        title = stringResource(R.string.widget_book),
        desc = stringResource(R.string.widget_book_desc),
        onClick = onClick,
    )
}
