/*
 * The settings jobs through the running launcher: a settings row changes Home's text, a theme card
 * recolours Home, and a backup saved to a file and read back restores the home, while a file of a
 * newer version or of another app is refused with a toast, and a restored widget tile is bound to a
 * fresh id, each restored widget going through its configure screen in turn. Documents are files
 * the test hands back as the picker's result.
 */
package com.syvefen.tchitchi.settings

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import com.android.internal.appwidget.IAppWidgetService
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.backup.LauncherBackup
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.ui.Themes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.WidgetIds
import stubs.World
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Before fun host() {
        World.setUp()
        compose.runOnUiThread {
            app.store.addTile(AppTile(app = AppRef("org.example.mail", "org.example.mail.Main")))
            app.store.addTile(AppTile(app = AppRef("org.example.atlas", "org.example.atlas.Main")))
        }
        compose.waitForIdle()
    }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    /** Scrolls the settings list to the row [text] and taps it. */
    private fun row(text: String) { compose.onNodeWithText(text).performScrollTo().performClick(); compose.waitForIdle() }
    private fun back() { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    /** Holds Home's empty lower half past the locked board's 8 s, says Yes to the lock, then picks [item]. */
    private fun homeMenu(item: Int) {
        compose.onRoot().performTouchInput { longClick(center.copy(y = height * 0.7f), durationMillis = 9_000) }
        compose.waitForIdle()
        while (compose.onAllNodes(hasText(s(R.string.yes))).fetchSemanticsNodes().isNotEmpty()) click(s(R.string.yes))
        click(s(item))
    }

    private fun fontSizeOf(text: String): TextUnit {
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.first().layoutInput.style.fontSize
    }

    /** The colour drawn at the right edge of the screen, halfway down: Home's background. */
    private fun edge(): Int {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(view.width - 2, view.height / 2)
    }

    /**
     * Hands [file] back as the document the user picked for the next picker the app opened; the
     * document provider's writing end is the file itself.
     */
    private fun pick(file: File) {
        val uri = Uri.fromFile(file)
        shadowOf(compose.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        val shadow = shadowOf(compose.activity)
        val asked = shadow.nextStartedActivityForResult
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test fun textSizeRowChangesHomeTextSize() {
        val medium = fontSizeOf("Mail")
        homeMenu(R.string.menu_settings)
        click(s(R.string.settings_text_size, s(R.string.size_medium)))
        compose.onNodeWithText(s(R.string.settings_text_size, s(R.string.size_large))).assertExists()
        back()
        // LARGE is 36 sp against MEDIUM's 32 sp, and every text size follows the tile size.
        assertEquals(medium.value * 36f / 32f, fontSizeOf("Mail").value, 0.01f)
    }

    @Test fun nordiqueRecoloursHome() {
        assertEquals(Color.Black.toArgb(), edge())
        homeMenu(R.string.menu_theme)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s(R.string.theme_nordique)))
        click(s(R.string.theme_nordique))
        back()
        assertEquals(Themes.byId("nordique").bg.toArgb(), edge())
        assertEquals("nordique", app.prefs.settings.value.theme)
    }

    @Test fun backupSavedAndRestoredBringsTheTilesBack() {
        val file = File(compose.activity.cacheDir, "picked.json")
        val before = app.store.state.value
        homeMenu(R.string.menu_settings)
        row(s(R.string.backup_home))
        pick(file)
        assertTrue(file.readText().contains("org.example.atlas"))
        // The share menu hands the saved copy to the system's chooser.
        click(s(R.string.share_export))
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_CHOOSER })
        compose.runOnUiThread { app.store.update { HomeState() } }
        row(s(R.string.restore_backup))
        pick(file)
        val grid = before.grid?.slots.orEmpty().filterNotNull().size
        compose.onNodeWithText(s(R.string.restore_summary, before.allTiles.size, before.pageCount, grid)).assertExists()
        click(s(R.string.restore_do))
        assertEquals(before.allTiles, app.store.state.value.allTiles)
        assertEquals(s(R.string.restore_done), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Atlas").assertExists()
    }

    @Test fun newerBackupReadsAsTooNewAndOtherFilesAsForeign() {
        val newer = File(compose.activity.cacheDir, "newer.json").apply { writeText("""{"app":"tchitchi","version":99}""") }
        val other = File(compose.activity.cacheDir, "other.json").apply { writeText("""{"name":"not a backup"}""") }
        homeMenu(R.string.menu_settings)
        row(s(R.string.restore_backup))
        pick(newer)
        assertEquals(s(R.string.restore_too_new, 99), ShadowToast.getTextOfLatestToast())
        row(s(R.string.restore_backup))
        pick(other)
        assertEquals(s(R.string.restore_foreign), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(s(R.string.settings_title).lowercase()).assertExists()
    }

    /** Restores, from the settings, a backup whose home holds a map widget tile with no id yet for each of [ids]. */
    private fun restoreWidgets(vararg ids: String) {
        val file = File(compose.activity.cacheDir, "widget.json")
        val home = HomeState(tiles = ids.map { AppWidgetTile(id = it, appWidgetId = -1, provider = World.MAP_WIDGET.flattenToString()) })
        file.writeText(LauncherBackup.encode(LauncherBackup.Backup(home = home, settings = app.prefs.settings.value)))
        homeMenu(R.string.menu_settings)
        row(s(R.string.restore_backup))
        pick(file)
        click(s(R.string.restore_do))
    }

    @Test @Config(shadows = [WidgetIds::class])
    fun restoredWidgetIsBoundToAFreshId() {
        restoreWidgets("map")
        // The system's consent screen binds the id it was asked for, then answers OK.
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val id = asked.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        assertTrue(id in WidgetIds.held)
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, World.MAP_WIDGET)
        shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, Intent())
        compose.waitForIdle()
        assertEquals(id, (app.store.state.value.allTiles.single() as AppWidgetTile).appWidgetId)
    }

    @Test @Config(shadows = [WidgetIds::class])
    fun restoredWidgetsWithAConfigureStepAreEachPlaced() {
        val manager = app.widgetManager
        manager.installedProviders.single().configure = ComponentName(World.MAP_WIDGET.packageName, "org.example.atlas.Setup")
        // The user once let the launcher bind widgets: the system binds without asking.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAppWidgetService::class.java)) { _, m, a ->
            if (m.name == "bindAppWidgetId") true.also { shadowOf(manager).bindAppWidgetId(a[1] as Int, a[3] as ComponentName) } else null
        })
        restoreWidgets("map", "atlas")
        // Each widget's configure screen comes in turn; the user's OK places it.
        repeat(2) {
            shadowOf(compose.activity).receiveResult(shadowOf(compose.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
            compose.waitForIdle()
        }
        assertTrue(app.store.state.value.allTiles.all { (it as AppWidgetTile).appWidgetId >= 0 })
    }
}
