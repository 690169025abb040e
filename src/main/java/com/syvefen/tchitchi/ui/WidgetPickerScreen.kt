/*
 * Lists everything that can be added as a home tile: fixed actions, dialer and messenger apps,
 * permission drawers, and every installed widget provider, with a search field that filters only
 * the provider rows. Tapping a provider allocates a widget id and binds it directly if allowed.
 * Otherwise the id and provider wait in pendingBind while the framework consent screen runs, and
 * addWidget finishes the add. An optional configuration step runs through MainActivity, and every
 * refusal or cancel deletes the allocated id. Each successful add stores a tile through app.store
 * and pops the screen.
 */
package com.syvefen.tchitchi.ui

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.GroupTile
import com.syvefen.tchitchi.notifications.Notifications
import com.syvefen.tchitchi.widgets.Contacts

@Composable
fun WidgetPickerScreen(nav: Nav, app: App) {
    val ctx = LocalContext.current
    // Null when the hosting activity is not a MainActivity; both add paths then skip the widget
    // configuration step and add the tile at once.
    val activity = ctx.findActivity() as? MainActivity
    val typo = LocalTypo.current
    BackHandler { nav.pop() }

    var query by remember { mutableStateOf("") }
    // The (appWidgetId, provider) waiting on the framework bind-consent result.
    var pendingBind by remember { mutableStateOf<Pair<Int, AppWidgetProviderInfo>?>(null) }

    // Computed once instead of re-walking the PackageManager lookups on each keystroke.
    val installed = remember {
        val pm = ctx.packageManager
        // Each provider's app label falls back to its package name when the lookup throws. Rows
        // are sorted by app label, then widget label, ignoring case.
        app.widgetManager.installedProviders
            .map { info ->
                val appLabel = runCatching {
                    pm.getApplicationLabel(pm.getApplicationInfo(info.provider.packageName, 0)).toString()
                }.getOrDefault(info.provider.packageName)
                ProviderRow(appLabel = appLabel, info = info)
            }
            .sortedWith(compareBy({ it.appLabel.lowercase() }, { it.widgetLabel.lowercase() }))
    }
    // Recomputed only when query changes. The query is trimmed and lowercased, so " Clock "
    // matches a widget labelled "Digital clock" through either label.
    val filtered = remember(query, installed) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) installed else installed.filter { row ->
            row.appLabel.lowercase().contains(q) || row.widgetLabel.lowercase().contains(q)
        }
    }
    // Height of one tile cell, used below to turn a widget's minimum height into a span count.
    val cellDp = cellHeight()

    // Result of the framework bind-consent screen for the widget held in pendingBind.
    val addWidget = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val (widgetId, info) = pendingBind ?: return@rememberLauncherForActivityResult
        pendingBind = null
        // A refused consent leaves an allocated but unbound id, which is handed back to the host
        // here.
        if (result.resultCode != Activity.RESULT_OK) {
            app.widgetHost.deleteAppWidgetId(widgetId)
            return@rememberLauncherForActivityResult
        }
        fun finishAdd() {
            // Falls back to a generic label when the provider's own can't be loaded.
            val label = runCatching { info.loadLabel(ctx.packageManager) }.getOrDefault("widget")
            val density = ctx.resources.displayMetrics.density
            // minHeight is in pixels, so it is divided by density to get dp, then by the cell
            // height, and rounded up. For example, 250 px at density 2.5 is 100 dp; with a 40 dp
            // cell that is 2.5, giving 3 spans. The result is clamped to between 2 and 12.
            val spans = (kotlin.math.ceil(info.minHeight / density / cellDp)).toInt().coerceIn(2, 12)
            app.store.addTile(
                AppWidgetTile(
                    appWidgetId = widgetId,
                    label = label,
                    spans = spans,
                    component = info.provider.flattenToString(),
                ),
            )
            nav.pop()
        }
        // Configuration is only attempted after binding has been granted, because the widget must
        // already be bound to the id it configures.
        if (info.configure != null && activity != null) {
            // The widget's configuration runs first; a cancelled one frees the id again.
            activity.configureWidget(widgetId) { ok ->
                if (ok) finishAdd() else app.widgetHost.deleteAppWidgetId(widgetId)
            }
        } else finishAdd()
    }

    // Adds a contact tile for the contact picked in the system picker.
    val contactLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.data
        if (r.resultCode == Activity.RESULT_OK && uri != null) {
            // The draft exists before any contact data so that its id can be given to
            // Contacts.read. The stored tile is a copy of the draft with the contact's fields
            // filled in.
            val draft = ContactTile(name = "", number = "")
            // When Contacts.read returns null no tile is added, but the screen still pops.
            Contacts.read(ctx, uri, draft.id)?.let { added ->
                app.store.addTile(
                    draft.copy(name = added.name, number = added.number, photoUri = added.photo),
                )
            }
            nav.pop()
        }
    }
    // Opens the contact picker once the permission request is answered, whatever the answer.
    val askContactPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Launch failures are swallowed, so a missing picker does nothing visible.
        runCatching { contactLauncher.launch(Contacts.pickIntent()) }
    }

    val apps by app.apps.apps.collectAsState()
    // Dialer and messenger apps, one entry per package.
    val recents = remember(apps) {
        // Keeps only entries whose ref.user is negative and whose package is in either list.
        // distinctBy then keeps the first entry for each package.
        apps.filter { it.ref.user < 0 && it.ref.packageName in (Notifications.DIALERS + Notifications.MESSENGERS) }
            .distinctBy { it.ref.packageName }
            .sortedBy { it.label.lowercase() }
    }

    // The order of rows is: fixed actions, recent apps, permission drawers, then the search field
    // followed by the filtered widget providers.
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.menu_add_widget), onBack = { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                item { ActionRow(Icons.Default.Apps, "App picker", "An icon for any app — pick which", onClick = { nav.go(Screen.PickCustomApp) }) }
                // Adds a group tile keyed by the history group constants rather than by a single
                // app.
                item { ActionRow(Icons.Default.Group, "History row",
                    "Today's recent numbers — tap to call, long press for options",
                    onClick = {
                        app.store.addTile(
                            GroupTile(
                                spans = Groups.HISTORY_ROW_SPANS,
                                group = Groups.HISTORY_GROUP_KEY,
                                label = Groups.HISTORY_LABEL,
                                iconKey = "history-row",
                            ),
                        )
                        nav.pop()
                    },
                )
                }
                item { ActionRow(Icons.Default.Contacts, "Contact picker", "Opens the system contact picker — refreshes on every contacts change you make",
                    onClick = {
                        askContactPermissions.launch(arrayOf(Manifest.permission.READ_CONTACTS))
                    })
                }
                item { ActionRow(Icons.Default.Widgets, "Widget picker", "Full-fidelity widgets, app's own theme — sized/placed like any tile",
                    onClick = { })
                }
                item { ActionRow(Icons.Default.PriorityHigh, "Default action",
                    "Label, colour and permissions are drafted for you",
                    onClick = { nav.go(Screen.CustomSheet) })
                }
                // The "recent:" prefix keeps these keys distinct from the provider keys in the
                // same list.
                items(recents, key = { "recent:" + it.ref.packageName }) { a ->
                    val bmp = remember(a.ref) { app.icons.icon(a.ref).asImageBitmap() }
                    ActionRow(bmp, a.label, a.ref.packageName, null, onClick = {
                        app.store.addTile(AppTile(ref = a.ref, label = a.label, defaultAction = "auto"))
                        nav.pop()
                    })
                }
                // Each drawer takes the label it shows and the permissions it covers.
                item { PermissionDrawer("Can read incoming calls", listOf(Manifest.permission.READ_PHONE_STATE)) }
                item { PermissionDrawer("Can read incoming messages (and their sender's contact)", listOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)) }
                item { PermissionDrawer("Can read call log and contacts (for the dialer and messenger widgets)", listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)) }
                item {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                // Adding the profile's hash keeps the same provider installed under two profiles
                // as separate rows with distinct keys.
                items(filtered, key = { it.info.provider.flattenToString() + it.info.profile.hashCode() }) { row ->
                    ActionRow(null, row.widgetLabel, row.appLabel, null) {
                        val mgr = app.widgetManager
                        val widgetHost = app.widgetHost
                        // An id must be allocated before binding, because both the direct bind and
                        // the consent intent refer to it.
                        val widgetId = widgetHost.allocateAppWidgetId()
                        val canBind = runCatching {
                            // Returns false when this host may not bind without asking. A thrown
                            // exception is also treated as false, which sends the tap to the
                            // consent path.
                            mgr.bindAppWidgetIdIfAllowed(widgetId, row.info.profile, row.info.provider, null)
                        }.getOrDefault(false)
                        if (canBind) {
                            if (row.info.configure != null && activity != null) {
                                // Mirrors the configured path in addWidget: a cancelled
                                // configuration frees the id.
                                activity.configureWidget(widgetId) { ok ->
                                    if (ok) {
                                        val label = runCatching { row.info.loadLabel(ctx.packageManager) }.getOrDefault("widget")
                                        // Same span rule as finishAdd: pixels to dp, divided by
                                        // the cell height, rounded up, and clamped to 2..12.
                                        val spans = kotlin.math.ceil(row.info.minHeight / ctx.resources.displayMetrics.density / cellDp).toInt().coerceIn(2, 12)
                                        app.store.addTile(AppWidgetTile(appWidgetId = widgetId, label = label, spans = spans, component = row.info.provider.flattenToString()))
                                        nav.pop()
                                    } else widgetHost.deleteAppWidgetId(widgetId)
                                }
                            } else {
                                // Providers without a configure activity, or hosts that are not
                                // MainActivity, get their tile immediately after binding.
                                val label = runCatching { row.info.loadLabel(ctx.packageManager) }.getOrDefault("widget")
                                val spans = kotlin.math.ceil(row.info.minHeight / ctx.resources.displayMetrics.density / cellDp).toInt().coerceIn(2, 12)
                                app.store.addTile(AppWidgetTile(appWidgetId = widgetId, label = label, spans = spans, component = row.info.provider.flattenToString()))
                                nav.pop()
                            }
                        } else {
                            // Stored before launching so the addWidget callback can find which id
                            // and provider the consent result belongs to.
                            pendingBind = widgetId to row.info
                            // Ask the user to allow binding through the framework consent screen.
                            val launched = runCatching {
                                addWidget.launch(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, row.info.provider)
                                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, row.info.profile)
                                })
                            }
                            // If the consent screen cannot be started, the id is freed and a short
                            // toast reports that binding failed.
                            if (launched.isFailure) {
                                widgetHost.deleteAppWidgetId(widgetId)
                                Toast.makeText(ctx, R.string.widget_bind_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }
}
