/*
 * The widget picker on the started launcher, opened from the Home menu: it lists the app's tiles,
 * a recent row for an installed dialer and the host's app-widget provider under its two headers;
 * a tile row adds its tile to Home; the provider row binds through the system consent screen
 * (played by the test, which binds the id as the system would) and Home hosts the widget, after
 * the provider's configure activity when it has one, while a refused consent frees the id.
 */
package com.syvefen.tchitchi.picker

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.BookTile
import com.syvefen.tchitchi.data.ClockTile
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.WordTile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WidgetIds
import stubs.World

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [WidgetIds::class])
class PickerJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Before fun host() {
        World.setUp()
        World.installApp("com.android.dialer", "Dialer")
        compose.waitForIdle()
    }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun isShown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Opens the picker: from the menu of an empty Home (saying Yes to the layout lock if it asks),
     * or from the edit banner's Add once a tile has been added.
     */
    private fun openPicker() {
        if (isShown(s(R.string.edit_banner))) return click(s(R.string.edit_add))
        compose.onNodeWithText(s(R.string.hint_empty)).performTouchInput { longClick() }
        compose.waitForIdle()
        while (isShown(s(R.string.yes))) click(s(R.string.yes))
        click(s(R.string.menu_add_widget))
    }

    /** Scrolls the picker's list to the row showing [text] and taps it. */
    private fun tapRow(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        click(text)
    }

    /** Taps the provider's row; returns the consent request the picker started and the id it holds. */
    private fun askConsent(): Pair<Intent, Int> {
        openPicker()
        tapRow("Atlas map")
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, asked.action)
        assertEquals(World.MAP_WIDGET, asked.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        return asked to asked.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
    }

    /** Asks consent and answers as the system's consent screen does: binds the id, then OK; returns the id. */
    private fun grantConsent(): Int {
        val (asked, id) = askConsent()
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, World.MAP_WIDGET)
        shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_OK, Intent())
        compose.waitForIdle()
        return id
    }

    private fun View.hostedIds(): List<Int> = when (this) {
        is AppWidgetHostView -> listOf(appWidgetId)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).hostedIds() }
        else -> emptyList()
    }

    @Test fun pickerListsHeadersTilesRecentAppsAndProviders() {
        openPicker()
        val rows = listOf(R.string.widgets_builtin, R.string.widget_clock, R.string.widget_weather, R.string.widget_calendar,
            R.string.widget_tasks, R.string.widget_word, R.string.widget_book, R.string.widget_notes, R.string.widget_mindful,
            R.string.widget_recorder, R.string.widget_food, R.string.widget_listen, R.string.widget_messages,
            R.string.widget_phone, R.string.widget_contact, R.string.widgets_system).map { s(it) } +
            s(R.string.widget_recent_of, "Dialer") + "Atlas map"
        rows.forEach { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(it)) }
        // The search field filters the provider rows by widget or app label.
        compose.onNode(hasSetTextAction()).performTextReplacement("zither")
        compose.waitForIdle()
        assertTrue(!isShown("Atlas map"))
        compose.onNode(hasSetTextAction()).performTextReplacement("atlas")
        compose.waitForIdle()
        assertTrue(isShown("Atlas map"))
    }

    @Test fun tileRowsAddTheirTileToHome() {
        listOf(R.string.widget_clock to ClockTile::class, R.string.widget_book to BookTile::class,
            R.string.widget_word to WordTile::class, R.string.widget_messages to MessagesTile::class).forEach { (row, kind) ->
            openPicker()
            tapRow(s(row))
            assertTrue(s(row), app.store.state.value.allTiles.any { kind.isInstance(it) })
            // Back on Home, which shows the new tile under its name.
            assertTrue(!isShown(s(R.string.widgets_builtin)))
            assertTrue(s(row), compose.onAllNodes(hasText(s(row), ignoreCase = true)).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun grantedProviderIsBoundStoredAndHostedOnHome() {
        val id = grantConsent()
        val tile = app.store.state.value.allTiles.filterIsInstance<AppWidgetTile>().single()
        assertEquals(id, tile.appWidgetId)
        assertEquals(World.MAP_WIDGET.flattenToString(), tile.provider)
        assertEquals(listOf(id), compose.activity.window.decorView.hostedIds())
    }

    @Test fun configureStepRunsBeforeTheWidgetIsStored() {
        val setup = ComponentName(World.MAP_WIDGET.packageName, "org.example.atlas.MapSetup")
        app.widgetManager.installedProviders.single().configure = setup
        val id = grantConsent()
        // The provider's configure activity is asked about the id; the user's OK places the widget.
        val configure = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(setup, configure.component)
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(app.store.state.value.allTiles.none { it is AppWidgetTile && it.appWidgetId == id })
        shadowOf(compose.activity).receiveResult(configure, Activity.RESULT_OK, Intent())
        compose.waitForIdle()
        assertEquals(id, app.store.state.value.allTiles.filterIsInstance<AppWidgetTile>().single().appWidgetId)
        assertEquals(listOf(id), compose.activity.window.decorView.hostedIds())
    }

    @Test fun refusedConsentFreesTheId() {
        val (asked, id) = askConsent()
        assertTrue(id in WidgetIds.held)
        shadowOf(compose.activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertTrue(id !in WidgetIds.held)
        assertTrue(app.store.state.value.allTiles.none { it is AppWidgetTile })
    }
}
