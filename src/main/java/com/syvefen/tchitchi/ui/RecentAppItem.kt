/*
 * Draws a picker row for the AppEntry at the given index, with the entry's label inside the
 * recent-app title string; a tap runs a WidgetPickerRecentAction built from the app, entry, context and nav.
 */
package com.syvefen.tchitchi.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.apps.AppEntry

/**
 * Picker row for a recent app entry; tapping it runs [WidgetPickerRecentAction].
 */
@Composable
fun LazyItemScope.RecentAppItem(items: List<Any>, index: Int, app: App, context: Context, nav: Nav) {
    // The cast throws ClassCastException unless the element at index is an AppEntry.
    val entry = items[index] as AppEntry
    // A new handler is built only when app, entry, context or nav changes.
    val onClick = remember(app, entry, context, nav) {
        WidgetPickerRecentAction(app, entry, context, nav)
    }
    TextRow(
        title = stringResource(R.string.widget_recent_of, entry.label),
        desc = stringResource(R.string.widget_recent_desc),
        onClick = onClick,
    )
}
