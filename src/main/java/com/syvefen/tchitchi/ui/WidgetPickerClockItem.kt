/*
 * Builds a lazy-list row for the clock tile; a tap adds a fresh ClockTile to app.store and pops
 * navigation, with no setup screen or permission step.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.ClockTile

internal fun WidgetPickerClockItem(app: App, nav: Nav): @Composable LazyItemScope.() -> Unit = {
    TextRow(
        title = stringResource(R.string.widget_clock),
        desc = stringResource(R.string.widget_clock_desc),
        onClick = {
            app.store.addTile(ClockTile())
            nav.pop()
        },
    )
}
