/*
 * Keeps one shared set of launcher services (preferences, home layout store, app list, widget
 * manager and widget host), built once in onCreate so any Activity can reach them through its
 * application object. It also holds state the screens share or hand to each other: the measured
 * page geometry, the layout lock, two counter flows that collectors watch to react to returning
 * home or to task changes, and a backup staged for restore.
 */
package com.syvefen.tchitchi

import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import com.syvefen.tchitchi.apps.AppRepository
import com.syvefen.tchitchi.backup.BackupIo
import com.syvefen.tchitchi.backup.LauncherBackup
import com.syvefen.tchitchi.data.HomeStore
import com.syvefen.tchitchi.data.Prefs
import com.syvefen.tchitchi.phone.MissedCalls
import com.syvefen.tchitchi.ui.EditLock
import com.syvefen.tchitchi.ui.PageGeometry
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide service locator. Its services are created in [onCreate], before any
 * Activity touches them.
 */
class App : Application() {
    /**
     * These are lateinit, so reading any of them before onCreate has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
    lateinit var store: HomeStore
    lateinit var apps: AppRepository
    lateinit var widgetManager: AppWidgetManager
    lateinit var widgetHost: AppWidgetHost

    /**
     * The shared page geometry that page screens lay their tiles out against;
     * null until it has been measured.
     */
    var page: PageGeometry? = null

    /** The global layout-mode lock; see [EditLock]. */
    val lock = EditLock()

    /**
     * Bumped by [MainActivity.onNewIntent] every time the launcher is brought back to
     * the foreground.
     */
    val homeTicks = MutableStateFlow(0)

    /** Bumped whenever something changes which tasks exist or are open. */
    val tasksChanged = MutableStateFlow(0)

    /** Backup content staged for a restore that is still waiting to be consumed. */
    var pendingRestore: LauncherBackup.Backup? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        store = HomeStore(this)
        apps = AppRepository(this)
        widgetManager = AppWidgetManager.getInstance(this)
        widgetHost = AppWidgetHost(this, WIDGET_HOST_ID)
        // Missed calls are tracked from the first launch on.
        MissedCalls.start(this)
        // This runs after every service has been assigned, on each process start.
        BackupIo.cleanUp(this) // sweep a previous run's temp backups/caches
    }

    companion object {
        const val WIDGET_HOST_ID = 0x52454144 // "READ" — any stable id we own
    }
}
