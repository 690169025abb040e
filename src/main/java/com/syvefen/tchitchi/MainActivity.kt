/*
 * Hosts the launcher's Compose tree and sends outside entries into it. A fresh start or a
 * re-delivered intent collapses navigation to Home, and when the missed-calls notice asks for it,
 * the phone screen opens on top. It also binds restored widget tiles through a queue that
 * bindQueuedWidgets drains one tile at a time. The queue pauses while a system bind dialog or a
 * widget's configure screen is open, and onActivityResult resumes it. pendingBind and
 * widgetConfigCallback are the two pause markers, and while either is set, new tiles are only
 * queued.
 *
 * Builds the app's top-level composition. Root reads nav.current on each recomposition and draws
 * the matching screen, passing nav and app down so a screen moves elsewhere by changing nav.
 * SystemBars keeps the system bar icons in step with the theme and shows or hides the status bar.
 * A lock prompt is layered over whatever screen is current while app.lock.asking holds.
 */
package com.syvefen.tchitchi

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.tchitchi.backup.RestoreScreen
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.Settings
import com.syvefen.tchitchi.phone.MissedNotice
import com.syvefen.tchitchi.phone.PhoneScreen
import com.syvefen.tchitchi.ui.AppsScreen
import com.syvefen.tchitchi.ui.ArrangeScreen
import com.syvefen.tchitchi.ui.CategoryEditScreen
import com.syvefen.tchitchi.ui.CategoryScreen
import com.syvefen.tchitchi.ui.ConfirmChain
import com.syvefen.tchitchi.ui.HiddenScreen
import com.syvefen.tchitchi.ui.HomeScreen
import com.syvefen.tchitchi.ui.HomeUi
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.ReaderTheme
import com.syvefen.tchitchi.ui.RecentsScreen
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.SettingsScreen
import com.syvefen.tchitchi.ui.ThemesScreen
import com.syvefen.tchitchi.ui.WidgetPickerScreen
import com.syvefen.tchitchi.widgets.AgendaScreen
import com.syvefen.tchitchi.widgets.CalendarSetupScreen
import com.syvefen.tchitchi.widgets.MindfulSetupScreen
import com.syvefen.tchitchi.widgets.TasksSetupScreen
import com.syvefen.tchitchi.widgets.WordScreen
import kotlin.collections.ArrayDeque

class MainActivity : ComponentActivity() {

    val app: App get() = application as App

    /** the root nav brain, hoisted so [onNewIntent] can take Home back over it */
    private val nav = Nav()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: the app is drawn behind the system bars (status bar and the
        // gesture pill).
        enableEdgeToEdge()
        // With this off, the window no longer pads for system bars, so content has to handle
        // insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Only purge once the launcher list has genuinely loaded. On a cold start the
        // repository's first emission is an empty list, and purging against *that* would
        // read every real app as uninstalled and delete it from Home.
        if (app.apps.apps.value.isNotEmpty()) purgeMissingApps()

        // Entry point from the "N missed calls" notice: the intent carries the ask in.
        if (savedInstanceState == null) showCallsIfAsked(intent)

        setContent {
            val s by app.prefs.settings.collectAsState()
            // The effect is keyed only on autoRotate, so other settings changes don't re-run it,
            // though it receives the whole settings snapshot from that moment.
            LaunchedEffect(s.autoRotate) { applyAutoRotate(this@MainActivity, s) }
            ReaderTheme(settings = s) { SystemBars(s.showStatusBar); Root(nav, app) }
        }
    }

    /** removes store entries whose app is no longer among the known launcher apps */
    private fun purgeMissingApps() {
        val known = app.apps.apps.value.map { it.ref }.toSet()
        app.store.purge { it !in known }
    }

    override fun onStart() {
        super.onStart()
        // runCatching keeps a widget-host failure from crashing start, and the failure is dropped
        // silently.
        runCatching { app.widgetHost.startListening() }
    }

    override fun onStop() {
        super.onStop()
        // Layout modes are re-locked on every stop, whatever screen was showing.
        app.lock.lock()
        runCatching { app.widgetHost.stopListening() }
    }

    /**
     * The launcher was brought back to the front: collapse to Home, lock layout
     * modes and tell the Home pager via [App.homeTicks].
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // keep getIntent() current for any later read
        // Collapse every route over Home.
        nav.home()
        app.lock.lock()
        // Incrementing always yields a new value, so collectors see every return even though a
        // StateFlow skips equal values.
        app.homeTicks.value += 1
        // Tapping the "N missed calls" notice lands on the call screen.
        showCallsIfAsked(intent)
    }

    private fun showCallsIfAsked(intent: Intent) {
        if (!MissedNotice.asksForCalls(intent)) return
        // Home comes first, so the phone screen sits directly over Home rather than over whatever
        // route was open.
        nav.home()
        MissedNotice.showCalls.value = true
        nav.push(Screen.Phone())
    }

    // ---- home-screen widgets --------------------------------------------------
    private var widgetConfigCallback: ((ok: Boolean) -> Unit)? = null

    /**
     * Only one configure request is tracked, so a second call before the result arrives replaces
     * the first callback.
     */
    fun configureWidget(appWidgetId: Int, onDone: (ok: Boolean) -> Unit) {
        widgetConfigCallback = onDone
        try {
            app.widgetHost.startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, REQ_WIDGET_CONFIG, null)
        } catch (e: Exception) {
            // If launching fails, the callback is cleared and told false at once, since no result
            // will arrive in onActivityResult.
            widgetConfigCallback = null
            onDone(false)
        }
    }

    /**
     * Re-binds widget tiles after a restore. A backup stores only the widget's
     * provider (AppWidgetManager ids are per-device), so each one is re-allocated
     * here and repointed at the fresh id. While the user is asked to choose (the
     * bind dialog or the widget's own config screen) the next one waits.
     */
    fun bindRestoredWidgets(only: AppWidgetTile? = null) {
        // For example, if two tiles still have appWidgetId -1 and one has a blank provider, only
        // the first two are queued. Calling this twice queues a tile twice, and in that case the
        // second pass's fresh id is deleted in placeRestoredWidget.
        val pending = if (only != null) listOf(only) else app.store.state.value.allTiles
            .filterIsInstance<AppWidgetTile>()
            .filter { it.appWidgetId < 0 && it.provider.isNotBlank() }
        widgetQueue.addAll(pending)
        if (pendingBind != null || widgetConfigCallback != null) return // bindQueuedWidgets() resumes later
        bindQueuedWidgets()
    }

    private val widgetQueue = ArrayDeque<AppWidgetTile>()
    /**
     * Holds the tile, its allocated id and its provider while the system bind dialog is open; a
     * non-null value pauses the queue.
     */
    private var pendingBind: Triple<AppWidgetTile, Int, AppWidgetProviderInfo>? = null

    private fun bindQueuedWidgets() {
        while (true) {
            // The loop continues only past tiles it skips, and every path that starts a bind
            // returns, so at most one tile is ever in flight.
            val tile = widgetQueue.removeFirstOrNull() ?: return
            // A provider string that doesn't parse drops the tile from the queue without a retry.
            val cn = ComponentName.unflattenFromString(tile.provider) ?: continue
            val info = app.widgetManager.installedProviders.firstOrNull { it.provider == cn } ?: continue // its app isn't here yet
            val id = app.widgetHost.allocateAppWidgetId()
            // This binds silently when the launcher is already allowed to, and an exception counts
            // as not allowed.
            if (runCatching { app.widgetManager.bindAppWidgetIdIfAllowed(id, info.profile, info.provider, null) }.getOrDefault(false)) {
                finishBind(tile, id, info); return
            }
            pendingBind = Triple(tile, id, info) // this one asks, and waits
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
            try {
                startActivityForResult(intent, REQ_WIDGET_BIND)
            } catch (e: Exception) {
                // When nothing can handle the bind intent, the id is released and the next tile is
                // tried.
                pendingBind = null; app.widgetHost.deleteAppWidgetId(id); bindQueuedWidgets()
            }
            return // resumed from onActivityResult, not this loop
        }
    }

    private fun finishBind(
        tile: AppWidgetTile,
        id: Int,
        info: AppWidgetProviderInfo,
    ) {
        // A provider with a configure activity is placed only after the user confirms, and a
        // cancel releases the id. Both branches resume the queue afterwards.
        if (info.configure != null) {
            configureWidget(id) { ok ->
                if (ok) placeRestoredWidget(tile, id) else app.widgetHost.deleteAppWidgetId(id)
                bindQueuedWidgets()
            }
        } else {
            placeRestoredWidget(tile, id)
            bindQueuedWidgets()
        }
    }

    private fun placeRestoredWidget(tile: AppWidgetTile, id: Int) {
        // The tile is re-read from the current store because the queued copy may be stale after
        // the user's detour through system screens.
        val fresh = app.store.state.value.allTiles
            .firstOrNull { it.id == tile.id } as? AppWidgetTile
        if (fresh != null && fresh.appWidgetId < 0) app.store.replaceTile(fresh.copy(appWidgetId = id))
        else app.widgetHost.deleteAppWidgetId(id) // the tile was removed or rebound meanwhile
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_WIDGET_CONFIG) {
            // Cleared before the call, since the callback may start the next configure step.
            widgetConfigCallback.also { widgetConfigCallback = null }?.invoke(resultCode == RESULT_OK)
        }
        if (requestCode == REQ_WIDGET_BIND) {
            // A bind result with nothing pending is ignored.
            val p = pendingBind ?: return
            pendingBind = null
            // On OK, the tile continues to configure or placement; otherwise the id is released
            // and the queue moves on.
            if (resultCode == RESULT_OK) finishBind(p.first, p.second, p.third)
            else { app.widgetHost.deleteAppWidgetId(p.second); bindQueuedWidgets() }
        }
    }

    companion object {
        /**
         * These codes only need to differ from each other so onActivityResult can tell the two
         * flows apart.
         */
        private const val REQ_WIDGET_CONFIG = 7001
        private const val REQ_WIDGET_BIND = 7002
    }
}

/** With autoRotate the screen turns with the device; otherwise it stays in portrait. */
private fun applyAutoRotate(activity: Activity, settings: Settings) {
    activity.requestedOrientation =
        if (settings.autoRotate) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

@Composable
fun SystemBars(show: Boolean) {
    val view = LocalView.current
    val c = LocalColors.current
    // Keyed on show and c.isDark, so the bars are reconfigured only when either changes, not on
    // every recomposition.
    LaunchedEffect(show, c.isDark) {
        // If the view's context is not a ComponentActivity, there is no window to control, so the
        // effect does nothing.
        val w = (view.context as? ComponentActivity)?.window ?: return@LaunchedEffect
        val ctrl = WindowInsetsControllerCompat(w, view)
        // light icons on dark themes, dark icons on light ones
        ctrl.isAppearanceLightStatusBars = !c.isDark
        ctrl.isAppearanceLightNavigationBars = !c.isDark
        // With this behavior, a hidden status bar can be swiped into view for a moment and then
        // hides again.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Only the status bar is shown or hidden; the navigation bar is never touched here.
        if (show) ctrl.show(WindowInsetsCompat.Type.statusBars())
        else ctrl.hide(WindowInsetsCompat.Type.statusBars())
    }
}

@Composable
private fun Root(nav: Nav, app: App) {
    // Remembered in Root rather than in HomeScreen, so home UI state outlives visits to other
    // screens while Root stays composed.
    val homeUi = remember { HomeUi() }
    when (val s = nav.current) {
        Screen.Home -> HomeScreen(nav, app, homeUi)
        is Screen.Apps -> AppsScreen(nav, app, s.mode)
        is Screen.Category -> CategoryScreen(nav, app, s.tileId)
        is Screen.CategoryEdit -> CategoryEditScreen(nav, app, s.tileId)
        Screen.Settings -> SettingsScreen(nav, app)
        Screen.Arrange -> ArrangeScreen(nav, app)
        Screen.Hidden -> HiddenScreen(nav, app)
        Screen.WidgetPicker -> WidgetPickerScreen(nav, app)
        is Screen.CalendarSetup -> CalendarSetupScreen(nav, app, s.tileId)
        is Screen.TasksSetup -> TasksSetupScreen(nav, app, s.tileId)
        is Screen.MindfulSetup -> MindfulSetupScreen(nav, app, s.tileId)
        Screen.Recents -> RecentsScreen(nav, app)
        Screen.Word -> WordScreen(nav, app)
        is Screen.Agenda -> AgendaScreen(nav, app, s.tileId)
        Screen.Restore -> RestoreScreen(nav, app)
        Screen.Themes -> ThemesScreen(nav, app)
        is Screen.Phone -> PhoneScreen(s.askRole, "", { nav.pop() }, standalone = true)
    }
    // lock prompt shown over the current screen
    if (app.lock.asking) {
        // Composed after the screen, so the prompt is drawn on top of it.
        ConfirmChain(
            onYes = { app.lock.granted() },
            onNo = { app.lock.cancel() },
        )
    }
}
