/*
 * Lists the apps used in the last week, most recent first, from the system's usage statistics;
 * a tap launches the app. Without usage access the screen offers the system page that grants
 * it, and looks again each time the launcher comes back to the front.
 */
package com.syvefen.tchitchi.ui

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R

private const val RECENT_MS = 7L * 24 * 60 * 60 * 1000

@Composable
fun RecentsScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    val installed by app.apps.apps.collectAsState()
    val home by app.store.state.collectAsState()
    // Each ON_RESUME bumps this counter, and it keys the remembers below, so the access check and
    // the list are redone after the user returns from the settings page.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    val granted = remember(resumes) { hasUsageAccess(context) }
    // Own-profile apps only: usage statistics name packages of this profile.
    val recent = remember(resumes, installed, granted) {
        // Without access the list stays empty and usage statistics are never queried. Otherwise
        // each package is matched to an installed entry in the order recentPackages gives.
        // Packages with no match are dropped.
        if (!granted) emptyList()
        else recentPackages(context).mapNotNull { p -> installed.firstOrNull { it.ref.user < 0 && it.ref.packageName == p } }
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.recents_title), onBack = { nav.pop() })
            if (!granted) {
                // runCatching keeps a tap from throwing when no activity answers the settings
                // action. The row then does nothing.
                TextRow(stringResource(R.string.recents_permission), onClick = {
                    runCatching { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                })
            } else if (recent.isEmpty()) {
                // Shown only when access is granted but no recent package matched an installed
                // app.
                Small(stringResource(R.string.recents_empty), Modifier.padding(rowPadH))
            }
            // weight(1f) gives the list the height left under the title and any message.
            LazyColumn(Modifier.weight(1f)) {
                // Keying by ref.key keeps each row's state with its app when the order changes
                // between resumes.
                items(recent, key = { it.ref.key }) { entry ->
                    Box(Modifier.noRippleClickable { app.apps.launch(entry.ref); nav.home() }) {
                        AppListRow(entry.ref, app, labelFor(home, app, entry.ref), false, null)
                    }
                }
            }
        }
    }
}

/**
 * Only MODE_ALLOWED counts as access. Any other mode, including MODE_DEFAULT, reads as not
 * granted.
 */
private fun hasUsageAccess(context: Context): Boolean =
    (context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED

/** Packages used since [RECENT_MS] ago, the most recently used first. */
private fun recentPackages(context: Context): List<String> {
    val now = System.currentTimeMillis()
    // INTERVAL_BEST lets the system choose the buckets, and one package can appear in several of
    // them. Sorting before distinct keeps each package at its latest use: entries last used at 200
    // and 100 leave that package ranked at 200.
    return (context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        .queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - RECENT_MS, now)
        .filter { it.lastTimeUsed >= now - RECENT_MS }
        .sortedByDescending { it.lastTimeUsed }
        .map { it.packageName }
        .distinct()
}
