/*
 * Lists the apps hidden from the drawer; a tap shows the app in the drawer again (through the
 * layout lock, like the drawer's own hide and unhide).
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R

@Composable
fun HiddenScreen(nav: Nav, app: App) {
    val home by app.store.state.collectAsState()
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.hidden_title), onBack = { nav.pop() })
            if (home.hidden.isEmpty()) Small(stringResource(R.string.no_apps), Modifier.padding(rowPadH))
            val unhide = stringResource(R.string.menu_unhide)
            LazyColumn(Modifier.weight(1f)) {
                items(home.hidden, key = { it.key }) { ref ->
                    Box(Modifier.noRippleClickable { edit(app) { app.store.setHidden(ref, false) } }) {
                        AppListRow(ref, app, labelFor(home, app, ref), false, unhide)
                    }
                }
            }
        }
    }
}
