/*
 * Builds a lazy-list row that offers the phone tile; a tap stores a new PhoneTile in app.store
 * first and only then replaces navigation with Screen.Phone(true).
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.PhoneTile

internal fun WidgetPickerPhoneItem(app: App, nav: Nav): @Composable LazyItemScope.() -> Unit = {
    TextRow(
        title = stringResource(R.string.widget_phone),
        desc = stringResource(R.string.widget_phone_desc),
        onClick = {
            app.store.addTile(PhoneTile())
            nav.replace(Screen.Phone(true))
        },
    )
}
