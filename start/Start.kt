/*
 * The start command (see README): Robolectric starts App and MainActivity as Android would, with the
 * host laid out by stubs.World, opens the Screen or sends the intent that -Dscreen names, prints the
 * texts the screen shows and writes a PNG of it to target/start/<screen>.png.
 */
package com.syvefen.tchitchi

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvefen.tchitchi.phone.Calls
import com.syvefen.tchitchi.phone.DialActivity
import com.syvefen.tchitchi.phone.MissedCallReceiver
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.PickMode
import com.syvefen.tchitchi.ui.Screen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.WidgetIds
import java.io.File

/**
 * NATIVE graphics lets view.draw produce real pixels for the PNG; the qualifiers give a 411×891 dp
 * phone screen; WidgetIds replaces AppWidgetHost's id handling.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [WidgetIds::class])
class Start {
    /**
     * An empty rule launches no activity itself; each branch below launches its own through
     * ActivityScenario, and the rule still serves waitForIdle and onRoot.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set inside the onActivity callback of whichever branch ran; the screenshot is taken from
     * this activity's window.
     */
    private lateinit var shown: Activity

    @Test fun start() {
        // A missing or blank -Dscreen falls back to "Home".
        val arg = System.getProperty("screen").orEmpty().ifBlank { "Home" }
        stubs.World.setUp()
        stubs.World.homeTiles()
        val app = ApplicationProvider.getApplicationContext<App>()
        when {
            arg.startsWith("tel:") -> {
                // DialActivity takes tel: links once the launcher has become the default phone app
                shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
                Calls.enableDialing(app)
                // setPackage keeps the VIEW intent inside the launcher, so DialActivity answers
                // it.
                ActivityScenario.launch<DialActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.packageName))
                    .onActivity { shown = it }
            }
            arg == "missed" -> {
                // Sends the system's missed-call broadcast straight to MissedCallReceiver with a
                // count of 2 and one number.
                app.sendBroadcast(Intent(TelecomManager.ACTION_SHOW_MISSED_CALLS_NOTIFICATION)
                    .setClass(app, MissedCallReceiver::class.java)
                    .putExtra(TelecomManager.EXTRA_NOTIFICATION_COUNT, 2)
                    .putExtra(TelecomManager.EXTRA_NOTIFICATION_PHONE_NUMBER, "+41 44 123 45 67"))
                // Runs the queued main-looper work so the receiver has posted its notification
                // before the next line reads it.
                shadowOf(Looper.getMainLooper()).idle()
                // Takes the most recent notification; last() throws if the receiver posted none.
                val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
                // Opens MainActivity with the intent saved in the notification's PendingIntent, as
                // a tap on the notice would.
                ActivityScenario.launch<MainActivity>(shadowOf(notice.contentIntent).savedIntent).onActivity { shown = it }
            }
            else -> ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
                shown = a
                // Home is the screen the activity opens on, so only other names push a screen.
                if (arg != "Home") nav(a).push(screen(arg, app))
            }
        }
        // lists load in the background: give them a moment, then let the screen settle
        repeat(10) { Thread.sleep(100); compose.waitForIdle() }
        // The unmerged tree keeps each node's own texts instead of merging them into parents.
        val root = compose.onRoot(useUnmergedTree = true)
        texts(root.fetchSemanticsNode()).forEach { println(it) }
        // Characters other than ASCII letters and digits become underscores, so "tel:+4144" gives
        // target/start/tel__4144.png.
        val out = File("target/start/${arg.replace(Regex("[^A-Za-z0-9]"), "_")}.png")
        out.parentFile.mkdirs()
        val view = shown.window.decorView
        // Sized to the decor view; a view not yet laid out has width 0, and createBitmap then
        // throws.
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        // PNG is lossless, so the quality value 100 has no effect.
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    private fun nav(a: MainActivity): Nav =
        MainActivity::class.java.getDeclaredField("nav").apply { isAccessible = true }.get(a) as Nav

    /** The Screen named by [name]; screens that take a tile get the first stored tile of their kind. */
    private fun screen(name: String, app: App): Screen {
        // The first match below throws NoSuchElementException if the stored tiles hold none of the
        // needed kind.
        val tiles = app.store.state.value.allTiles
        // Any other name is looked up as a Kotlin object nested in Screen, through its static
        // INSTANCE field; a name that is not such an object throws.
        return when (name) {
            "Apps" -> Screen.Apps(PickMode.Drawer)
            "Phone" -> Screen.Phone()
            "CalendarSetup" -> Screen.CalendarSetup(null)
            "TasksSetup" -> Screen.TasksSetup(null)
            "MindfulSetup" -> Screen.MindfulSetup(null)
            "Category" -> Screen.Category(tiles.first { it is com.syvefen.tchitchi.data.CategoryTile }.id)
            "CategoryEdit" -> Screen.CategoryEdit(tiles.first { it is com.syvefen.tchitchi.data.CategoryTile }.id)
            "Agenda" -> Screen.Agenda(tiles.first { it is com.syvefen.tchitchi.data.CalendarTile }.id)
            else -> Class.forName("com.syvefen.tchitchi.ui.Screen\$$name").getField("INSTANCE").get(null) as Screen
        }
    }

    /**
     * Depth first: a node's own Text, EditableText and ContentDescription come before its
     * children's texts.
     */
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            n.children.flatMap { texts(it) }
}
