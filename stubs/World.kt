/*
 * Stand-in for the phone the launcher runs on, shared by the start and the tests: before the
 * launcher starts it lays out what the host would hold (installed apps, the system providers'
 * rows, the outside servers) with Robolectric's shadows and the other stand-ins in this folder.
 */
package stubs

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.graphics.drawable.ColorDrawable
import android.provider.CalendarContract
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.ClockTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.Place
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.widgets.TaskSource
import com.syvefen.tchitchi.widgets.WeatherRepo
import com.syvefen.tchitchi.phone.Directory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

object World {
    /** Lays out the host; the start calls it before MainActivity is launched. */
    fun setUp() {
        // ── APPS: installed launcher apps ──
        APPS.forEach { (pkg, label) -> installApp(pkg, label) }
        // ── PHONE: contacts and call-log providers, directory server ──
        phone()
        // ── WIDGETS: calendar and task providers, weather server ──
        setUpWidgets()
        // ── PICKER: an app-widget provider ──
        widgetProvider()
    }

    // ── APPS ──
    /** The launcher apps the host holds: package name to label. */
    val APPS = listOf(
        "org.example.mail" to "Mail",
        "org.example.cafe" to "Café",
        "org.example.zither" to "Zither",
        "org.example.atlas" to "Atlas",
    )

    /**
     * Installs [pkg] with one launcher activity `[pkg].Main` labelled [label] and a plain coloured
     * icon, then tells the launcher through LauncherApps, as Android does after an install.
     */
    fun installApp(pkg: String, label: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val pm = shadowOf(context.packageManager)
        val component = ComponentName(pkg, "$pkg.Main")
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = component.className; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        })
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        pm.addActivityIcon(component, ColorDrawable(0xFF000000.toInt() or (label.hashCode() and 0xFFFFFF)))
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        shadowOf(launcherApps).notifyPackageAdded(pkg)
    }

    // ── WIDGETS ──
    /** The weather stand-in, started once and shared by every start. */
    val weather: WeatherServer by lazy { WeatherServer(File("stubs/data/weather.json")) }

    /**
     * Points WeatherRepo at the weather stand-in, registers the calendar provider with one
     * calendar, installs the task app (OpenTasks) with its provider holding one list, and grants
     * the launcher the calendar and task permissions.
     */
    fun setUpWidgets() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        WeatherRepo.forecastBase = weather.base
        WeatherRepo.geocodingBase = weather.base
        Robolectric.setupContentProvider(CalendarStub::class.java, CalendarContract.AUTHORITY)
        context.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal")
        })
        val appInfo = ApplicationInfo().apply { packageName = TaskSource.PACKAGE }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = TaskSource.PACKAGE
            applicationInfo = appInfo
            providers = arrayOf(ProviderInfo().apply {
                packageName = TaskSource.PACKAGE; name = "org.dmfs.provider.tasks.TaskProvider"
                authority = TaskSource.AUTHORITY; applicationInfo = appInfo
            })
        })
        Robolectric.setupContentProvider(TasksStub::class.java, TaskSource.AUTHORITY)
        context.contentResolver.insert(TaskSource.LISTS, ContentValues().apply { put("list_name", "Courses") })
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, *TaskSource.PERMISSIONS)
    }

    // ── PHONE ──
    /** Who the contacts hold: name, number, starred. */
    val PEOPLE = listOf(
        Triple("Ada Lovelace", "+41 44 111 22 33", true),
        Triple("Bruno Keller", "+41 79 222 33 44", false),
    )

    /**
     * The contacts and call-log stand-ins with [PEOPLE] and three calls (Ada incoming an hour ago,
     * an unknown number missed two hours ago, Bruno outgoing yesterday), the phone permissions
     * granted, and the directory's address pointed at its stand-in.
     */
    fun phone() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE,
        )
        Robolectric.setupContentProvider(PhoneProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(PhoneProvider::class.java, CallLog.AUTHORITY)
        PEOPLE.forEachIndexed { i, (name, number, starred) ->
            context.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, i + 1L)
                put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name)
                put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                put(ContactsContract.CommonDataKinds.Phone.STARRED, if (starred) 1 else 0)
            })
        }
        val hour = 3_600_000L
        logCall(PEOPLE[0].second, CallLog.Calls.INCOMING_TYPE, hour)
        logCall("+41 44 123 45 67", CallLog.Calls.MISSED_TYPE, 2 * hour)
        logCall(PEOPLE[1].second, CallLog.Calls.OUTGOING_TYPE, 26 * hour)
        Directory.endpoint = DirectoryServer.url
    }

    /** Logs a call with [number] of [type], [ago] milliseconds back, as telecom does. */
    fun logCall(number: String, type: Int, ago: Long) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, System.currentTimeMillis() - ago)
        })
    }

    // ── PICKER ──
    /** The app-widget provider the host holds: Atlas's map widget, 110 px high, with no configure step. */
    val MAP_WIDGET = ComponentName("org.example.atlas", "org.example.atlas.MapWidget")

    /** Installs [MAP_WIDGET] in the widget manager, as Android lists an installed app's provider. */
    fun widgetProvider() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val appInfo = ApplicationInfo().apply { packageName = MAP_WIDGET.packageName }
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = MAP_WIDGET
            label = "Atlas map"
            minHeight = 110
            providerInfo = ActivityInfo().apply {
                packageName = MAP_WIDGET.packageName; name = MAP_WIDGET.className; nonLocalizedLabel = "Atlas map"; applicationInfo = appInfo
            }
        })
    }

    // ── HOME ──
    /**
     * Stores a first page the start can show: an app, a category of two apps, a contact, the
     * messages tile, a clock, and Lausanne's weather, the calendar and the Courses task list
     * (the user's layout; the start calls it after [setUp]).
     */
    fun homeTiles() {
        val app = ApplicationProvider.getApplicationContext<App>()
        fun ref(pkg: String) = AppRef(pkg, "$pkg.Main")
        app.store.update {
            HomeState(tiles = listOf(
                AppTile(id = "mail", app = ref("org.example.mail")),
                CategoryTile(id = "games", name = "Games", apps = listOf(ref("org.example.zither"), ref("org.example.atlas"))),
                ContactTile(id = "ada", name = "Ada", number = "+41 79 000 00 01"),
                MessagesTile(id = "messages"),
                ClockTile(id = "clock"),
                WeatherTile(id = "weather", place = Place("Lausanne", 46.516, 6.633)),
                CalendarTile(id = "calendar"),
                TasksTile(id = "tasks", listId = 1, listTitle = "Courses"),
            ))
        }
    }
}
