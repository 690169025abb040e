/*
 * Draws a picker row for the ProviderRow at the given index, with the widget label as the title in
 * the typography's title style and the app label as the description. A tap runs a WidgetPickerAddWidgetAction
 * that receives the row, app, activity, context, cell size, navigation, pending bind state and
 * bind launcher.
 */
package com.syvefen.tchitchi.ui

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity

/** Picker row for a widget provider, showing the widget and app labels. */
@Composable
fun LazyItemScope.ProviderRowItem(
    items: List<Any>, index: Int, typography: ReaderTypography,
    app: App, activity: MainActivity?, context: Context, cellDp: Float,
    nav: Nav,
    bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingBind: MutableState<PendingBind?>
) {
    // The cast throws ClassCastException unless the element at index is a ProviderRow.
    val row = items[index] as ProviderRow
    // A new handler is built whenever any listed key changes, including the row itself.
    val onClick = remember(app, activity, context, cellDp, nav, bindLauncher, row) {
        WidgetPickerAddWidgetAction(row, app, activity, context, cellDp, nav, pendingBind, bindLauncher)
    }
    TextRow(
        title = row.widgetLabel,
        desc = row.appLabel,
        style = typography.title,
        onClick = onClick,
    )
}
