/*
 * Lists everything that can be added as a home tile: the app's own tiles, one recent row per dialer
 * and messenger app, and every installed widget provider, with a search field that filters only
 * the provider rows. Tapping a provider (addAppWidget) allocates a widget id and binds it directly
 * if allowed. Otherwise the id and provider wait in pendingBind while the framework consent screen
 * runs, and bindLauncher finishes the add. An optional configuration step runs through
 * MainActivity, and every refusal or cancel deletes the allocated id. Each successful add stores a
 * tile through app.store and pops the screen.
 */
package com.syvefen.tchitchi.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.apps.AppEntry
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.FoodTile
import com.syvefen.tchitchi.data.ListenTile
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.NotesTile
import com.syvefen.tchitchi.data.RecorderTile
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

    val queryState = remember { mutableStateOf("") }
    val query by queryState
    // The (appWidgetId, provider) waiting on the framework bind-consent result.
    val pendingBindState = remember { mutableStateOf<PendingBind?>(null) }
    var pendingBind by pendingBindState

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
    val cellDp = cellHeight().value

    // Result of the framework bind-consent screen for the widget held in pendingBind.
    val bindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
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
                    cells = spans,
                    provider = info.provider.flattenToString(),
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
                    draft.copy(name = added.name, number = added.number, photo = added.photo),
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

    // The order of rows is: the app's own tiles with a recent row per app, then the search field
    // followed by the filtered widget providers, each group under its header.
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.menu_add_widget), onBack = { nav.pop() })
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                item(content = WidgetPickerHeaders.builtinHeader)
                item(content = WidgetPickerClockItem(app, nav))
                activity?.let { item(content = WidgetPickerWeatherItem(app, ctx, it, nav)) }
                item { TextRow(title = stringResource(R.string.widget_calendar), desc = stringResource(R.string.widget_calendar_desc), onClick = { nav.replace(Screen.CalendarSetup(null)) }) }
                item(content = WidgetPickerTasksItem(nav))
                item { WidgetWordItem(app, nav) }
                item { WidgetBookItem(app, nav) }
                item { TextRow(title = stringResource(R.string.widget_notes), desc = stringResource(R.string.widget_notes_desc), onClick = { app.store.addTile(NotesTile()); nav.pop() }) }
                item { TextRow(title = stringResource(R.string.widget_mindful), desc = stringResource(R.string.widget_mindful_desc), onClick = { nav.replace(Screen.MindfulSetup(null)) }) }
                item { TextRow(title = stringResource(R.string.widget_recorder), desc = stringResource(R.string.widget_recorder_desc), onClick = { app.store.addTile(RecorderTile()); nav.pop() }) }
                item { TextRow(title = stringResource(R.string.widget_food), desc = stringResource(R.string.widget_food_desc), onClick = { app.store.addTile(FoodTile()); nav.pop() }) }
                item { TextRow(title = stringResource(R.string.widget_listen), desc = stringResource(R.string.widget_listen_desc), onClick = { app.store.addTile(ListenTile()); nav.pop() }) }
                item { TextRow(title = stringResource(R.string.widget_messages), desc = stringResource(R.string.widget_messages_desc), onClick = { app.store.addTile(MessagesTile()); nav.pop() }) }
                // The "recent:" prefix keeps these keys distinct from the provider keys in the
                // same list.
                items(recents.size, key = ItemKeyLookup({ "recent:" + (it as AppEntry).ref.packageName }, recents),
                    contentType = ItemContentTypeLookup(WidgetPickerNullContentType, recents)) { RecentAppItem(recents, it, app, ctx, nav) }
                item(content = WidgetPickerPhoneItem(app, nav))
                item(content = WidgetPickerContactItem(askContactPermissions))
                item(content = WidgetPickerHeaders.systemRule)
                item(content = WidgetPickerHeaders.systemHeader)
                item(content = WidgetPickerSearchItem(queryState))
                // Adding the profile's hash keeps the same provider installed under two profiles
                // as separate rows with distinct keys.
                items(filtered.size, key = ItemKeyLookup({ (it as ProviderRow).info.provider.flattenToString() + it.info.profile.hashCode() }, filtered),
                    contentType = ItemContentTypeLookup(WidgetPickerNullContentType, filtered)) {
                    ProviderRowItem(filtered, it, typo, app, activity, ctx, cellDp, nav, bindLauncher, pendingBindState)
                }
            }
        }
    }
}

/** The allocated widget id and its provider, waiting on the framework bind-consent result. */
typealias PendingBind = Pair<Int, AppWidgetProviderInfo>

/**
 * A provider row's tap. An id is allocated and bound directly when allowed; otherwise it waits in
 * pendingBind while bindLauncher runs the consent screen, whose result the picker handles.
 */
internal fun addAppWidget(
    app: App,
    activity: MainActivity?,
    ctx: Context,
    cellDp: Float,
    nav: Nav,
    pendingBind: MutableState<PendingBind?>,
    bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    info: AppWidgetProviderInfo,
) {
    val widgetHost = app.widgetHost
    // An id must be allocated before binding, because both the direct bind and
    // the consent intent refer to it.
    val widgetId = widgetHost.allocateAppWidgetId()
    val canBind = runCatching {
        // Returns false when this host may not bind without asking. A thrown
        // exception is also treated as false, which sends the tap to the
        // consent path.
        app.widgetManager.bindAppWidgetIdIfAllowed(widgetId, info.profile, info.provider, null)
    }.getOrDefault(false)
    if (canBind) {
        if (info.configure != null && activity != null) {
            // Mirrors the configured path in bindLauncher: a cancelled
            // configuration frees the id.
            activity.configureWidget(widgetId) { ok ->
                if (ok) {
                    val label = runCatching { info.loadLabel(ctx.packageManager) }.getOrDefault("widget")
                    // Same span rule as finishAdd: pixels to dp, divided by
                    // the cell height, rounded up, and clamped to 2..12.
                    val spans = kotlin.math.ceil(info.minHeight / ctx.resources.displayMetrics.density / cellDp).toInt().coerceIn(2, 12)
                    app.store.addTile(AppWidgetTile(appWidgetId = widgetId, label = label, cells = spans, provider = info.provider.flattenToString()))
                    nav.pop()
                } else widgetHost.deleteAppWidgetId(widgetId)
            }
        } else {
            // Providers without a configure activity, or hosts that are not
            // MainActivity, get their tile immediately after binding.
            val label = runCatching { info.loadLabel(ctx.packageManager) }.getOrDefault("widget")
            val spans = kotlin.math.ceil(info.minHeight / ctx.resources.displayMetrics.density / cellDp).toInt().coerceIn(2, 12)
            app.store.addTile(AppWidgetTile(appWidgetId = widgetId, label = label, cells = spans, provider = info.provider.flattenToString()))
            nav.pop()
        }
    } else {
        // Stored before launching so the bindLauncher callback can find which id
        // and provider the consent result belongs to.
        pendingBind.value = widgetId to info
        // Ask the user to allow binding through the framework consent screen.
        val launched = runCatching {
            bindLauncher.launch(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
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
