/*
 * Lists the launcher activities of every user profile and starts them. The launcher's own
 * profile comes from the PackageManager (AppRef.user -1), the other profiles from LauncherApps
 * (AppRef.user = the profile's serial number). The list is loaded on creation and again whenever
 * LauncherApps reports a package change, and published as a StateFlow.
 */
package com.syvefen.tchitchi.apps

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import android.widget.Toast
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * _apps is declared before the init block on purpose: Kotlin runs property initialisers and init
 * blocks in source order, so load() in init must find _apps already created.
 */
class AppRepository(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private val users = context.getSystemService(Context.USER_SERVICE) as UserManager

    private val _apps = MutableStateFlow<List<AppEntry>>(emptyList())
    val apps: StateFlow<List<AppEntry>> = _apps

    init {
        // Each callback rebuilds the whole list, for every profile, rather than patching the one
        // package it names.
        launcherApps.registerCallback(object : LauncherApps.Callback() {
            override fun onPackageAdded(packageName: String, user: UserHandle) = load()
            override fun onPackageRemoved(packageName: String, user: UserHandle) = load()
            override fun onPackageChanged(packageName: String, user: UserHandle) = load()
            override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = load()
            override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) = load()
        })
        // The first load runs on the constructing thread, so building the repository waits for
        // both queries.
        load()
    }

    private fun load() {
        // These refs keep AppRef's default user of -1, which userOf and launch read as the
        // launcher's own profile.
        val own = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { r ->
                val a = r.activityInfo
                AppEntry(AppRef(a.packageName, a.name), r.loadLabel(pm).toString(), a.applicationInfo.isSystem())
            }
        // The own profile is skipped here because the PackageManager query above already covers
        // it. The profile's serial number is stored as AppRef.user, and userOf turns it back into
        // a handle.
        val others = users.userProfiles.filter { it != Process.myUserHandle() }.flatMap { user ->
            val serial = users.getSerialNumberForUser(user).toInt()
            launcherApps.getActivityList(null, user).map { a ->
                AppEntry(AppRef(a.componentName.packageName, a.componentName.className, serial), a.label.toString(), a.applicationInfo.isSystem())
            }
        }
        // The list is replaced in one assignment, so collectors see either the old list or the new
        // one, never a partial one. Own-profile apps come first.
        _apps.value = own + others
    }

    /**
     * Infix and binds tighter than !=, so this is (flags and FLAG_SYSTEM) != 0.
     */
    private fun ApplicationInfo.isSystem() = flags and ApplicationInfo.FLAG_SYSTEM != 0

    private fun component(ref: AppRef) = ComponentName(ref.packageName, ref.className)

    private fun userOf(ref: AppRef): UserHandle =
        if (ref.user < 0) Process.myUserHandle() else users.getUserForSerialNumber(ref.user.toLong())

    /**
     * Matches on the whole AppRef, user included, so the same activity in another profile is a
     * different entry. Returns null when the ref is not in the last loaded list.
     */
    fun entry(ref: AppRef): AppEntry? = _apps.value.firstOrNull { it.ref == ref }

    /**
     * Own-profile apps start through a plain intent. NEW_TASK is needed because the context need
     * not be an activity. Other profiles go through LauncherApps with their profile handle. Any
     * failure is swallowed, unlike startShortcut, which shows a toast.
     */
    fun launch(ref: AppRef) {
        runCatching {
            if (ref.user < 0) context.startActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(component(ref))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            )
            else launcherApps.startMainActivity(component(ref), userOf(ref), null, null)
        }
    }

    /** Opens the app of [packageName] at its launch activity; nothing happens when it has none. */
    fun launchPackage(packageName: String) {
        val intent = pm.getLaunchIntentForPackage(packageName) ?: return
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * Own-profile icons come unbadged from the PackageManager. Other profiles search that
     * profile's activity list and take the badged icon at density 0, so the result carries the
     * profile badge. The result is null when the activity is no longer listed.
     */
    fun icon(ref: AppRef): Drawable? =
        if (ref.user < 0) runCatching { pm.getActivityIcon(component(ref)) }.getOrNull()
        else launcherApps.getActivityList(ref.packageName, userOf(ref))
            .firstOrNull { it.componentName == component(ref) }?.getBadgedIcon(0)

    /** The app's launcher shortcuts; empty unless this launcher may read them (it is the default home). */
    fun shortcuts(ref: AppRef): List<ShortcutInfo> {
        // The early return keeps getShortcuts from being called without shortcut-host permission.
        if (!launcherApps.hasShortcutHostPermission()) return emptyList()
        val query = LauncherApps.ShortcutQuery()
            .setPackage(ref.packageName)
            .setActivity(component(ref))
            .setQueryFlags(
                LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                    LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
            )
        return launcherApps.getShortcuts(query, userOf(ref)).orEmpty()
    }

    fun startShortcut(info: ShortcutInfo) {
        runCatching { launcherApps.startShortcut(info, null, null) }
            .onFailure { Toast.makeText(context, R.string.cannot_open_shortcut, Toast.LENGTH_SHORT).show() }
    }

    /** Opens the system details page of the app. */
    fun openAppInfo(ref: AppRef) {
        // As in launch, the own profile uses a plain settings intent, while other profiles need
        // LauncherApps to open the page for the right profile.
        runCatching {
            if (ref.user < 0) context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ref.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            else launcherApps.startAppDetailsActivity(component(ref), userOf(ref), null, null)
        }
    }

    /** Asks the system to uninstall the app; the list follows through the package callbacks. */
    fun uninstall(activity: Activity, ref: AppRef) {
        // EXTRA_USER names the profile to uninstall from. This call is not wrapped in runCatching,
        // so a failure reaches the caller.
        activity.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.fromParts("package", ref.packageName, null))
                .putExtra(Intent.EXTRA_USER, userOf(ref))
        )
    }

    /** The average colour of the icon's opaque pixels (ARGB), or null without an icon. */
    fun tileColor(ref: AppRef): Int? {
        val drawable = icon(ref) ?: return null
        val bmp = Bitmap.createBitmap(COLOR_PX, COLOR_PX, Bitmap.Config.ARGB_8888)
        (drawable.constantState?.newDrawable()?.mutate() ?: drawable).apply {
            setBounds(0, 0, COLOR_PX, COLOR_PX)
            draw(Canvas(bmp))
        }
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (p in IntArray(COLOR_PX * COLOR_PX).also { bmp.getPixels(it, 0, COLOR_PX, 0, 0, COLOR_PX, COLOR_PX) }) {
            // The top byte is alpha. Pixels below 0x80 are skipped, so 0x7F is left out and 0x80
            // counts.
            if (p ushr 24 < 0x80) continue
            r += p shr 16 and 0xFF; g += p shr 8 and 0xFF; b += p and 0xFF; n++
        }
        // n is zero when every pixel of the 24 × 24 render is mostly transparent.
        if (n == 0) return null
        // Alpha is forced to opaque, and each channel is the truncated mean. For two counted
        // pixels with red 200 and 101, red is 301 / 2 = 150.
        return (0xFF shl 24) or ((r / n).toInt() shl 16) or ((g / n).toInt() shl 8) or (b / n).toInt()
    }

    companion object {
        /**
         * 24 × 24 gives 576 sampled pixels.
         */
        private const val COLOR_PX = 24
    }
}
