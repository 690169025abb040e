/*
 * Adds a recent tile keyed by one app's package name, then pops navigation.
 */
package com.syvefen.tchitchi.ui

import android.content.Context
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.apps.AppEntry
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.notifications.Notifications

internal class WidgetPickerRecentAction(
    private val app: App,
    private val entry: AppEntry,
    private val context: Context,
    private val nav: Nav,
) : () -> Unit {
    override fun invoke() {
        app.store.addTile(RecentTile(packageName = entry.ref.packageName))
        // The tile is stored even without notification access; the user is sent to the access
        // settings only when Notifications.hasAccess reports it is missing.
        if (!Notifications.hasAccess(context)) {
            Notifications.openAccessSettings(context)
        }
        nav.pop()
    }
}
