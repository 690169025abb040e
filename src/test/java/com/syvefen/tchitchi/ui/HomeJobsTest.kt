/*
 * The home-screen jobs through the running launcher: the stored tiles packed on Home with the
 * grid bar, an uninstalled app dropped from Home at the next start, and the layout changes behind
 * the edit lock (remove, make wide, move to the next page, add a page); the edit banner and what
 * locks again; the grid bar's slot gestures; the prompts for a new or renamed category and a
 * mindful tile's minutes. The first page comes from stubs.World.homeTiles.
 */
package com.syvefen.tchitchi.ui

import android.content.ComponentName
import android.view.WindowInsets
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.Grid
import com.syvefen.tchitchi.data.HomePage
import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.MindfulTile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.World

/**
 * Runs MainActivity under Robolectric on a fixed 411 by 891 dp screen, so the bounds comparisons
 * below always see the same layout. Every test starts from the tiles seeded by World.homeTiles.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    /**
     * The rule launches MainActivity. app is a getter, so after recreate() it reads the new
     * activity's app rather than a stale one.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * Reads the store's state when it is called. Call it after waitForIdle so that updates made
     * through the UI have landed.
     */
    private fun home() = app.store.state.value

    /**
     * World.setUp must run before homeTiles seeds the store. waitForIdle lets Home compose those
     * tiles before any test looks for them.
     */
    @Before fun host() { World.setUp(); World.homeTiles(); compose.waitForIdle() }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    /**
     * Uses substring matching, so a label with extra text still matches. fetchSemanticsNode fails
     * the test if no node or several nodes match.
     */
    private fun bounds(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot
    /** Holds [text] long enough for the locked board, says Yes three times, then picks [item]. */
    private fun menu(text: String, item: Int) {
        // A tile takes the default long-press duration here, whereas the empty-area and grid-slot
        // presses below hold for 9 000 ms.
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.waitForIdle()
        yes()
        click(s(item))
    }
    /** Says Yes to the lock's three steps, each once its pause is over. */
    private fun yes() = repeat(3) { compose.mainClock.advanceTimeBy(1_000); click(s(R.string.yes)) }

    @Test fun homeShowsTheStoredTilesPackedAndTheGridBar() {
        // pack: Mail and Games share the first row, Ada is alone on the second.
        val mail = bounds("Mail"); val games = bounds("Games"); val ada = bounds("Ada")
        // Equal bottoms, within a 1 px tolerance, put Games on Mail's row. Its left edge past
        // Mail's right edge puts it in the second column.
        assertEquals(mail.bottom, games.bottom, 1f)
        assertTrue(games.left > mail.right)
        assertTrue(ada.top > mail.bottom)
        // Four "+" nodes are the grid bar's empty slots. The grid test below expects the same
        // count once its filled slot is cleared.
        assertEquals(4, compose.onAllNodesWithText("+").fetchSemanticsNodes().size)
    }

    @Test fun statusBarHidesWhenTheSettingIsOff() {
        // Tests the status-bar bit of the requested visible insets mask. The !! assumes the window
        // has an insets controller.
        val shown = { compose.activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0 }
        assertTrue(shown())
        app.prefs.showStatusBar = false
        compose.waitForIdle()
        assertFalse(shown())
    }

    @Test fun anUninstalledAppOfAnyProfileLeavesHomeAtTheNextStart() {
        // Adds a tile for an app with user 0. After the restart, "mail" must be the only AppTile
        // left, so this tile has to be gone.
        app.store.addTile(AppTile(id = "gone", app = AppRef("org.example.gone", "org.example.gone.Main", user = 0)))
        // recreate() builds a new activity, which is the "next start" the test name refers to.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(listOf("mail"), home().allTiles.filterIsInstance<AppTile>().map { it.id })
    }

    @Test fun removeTakesTheTileOff() {
        menu("Mail", R.string.menu_remove)
        assertTrue(home().allTiles.none { it.id == "mail" })
        compose.onNodeWithText("Mail").assertDoesNotExist()
    }

    @Test fun makeWideGivesTheTileARowOfItsOwn() {
        menu("Games", R.string.menu_make_wide)
        // wide holds tile ids. A wide Games then starts its own row below Mail instead of sitting
        // beside it.
        assertEquals(listOf("games"), home().wide)
        assertTrue(bounds("Games").top > bounds("Mail").bottom)
    }

    @Test fun moveToTheNextPagePutsTheTileThere() {
        // Adds an empty second page first, so that page(1) exists to receive the moved tile.
        app.store.update { it.copy(morePages = listOf(HomePage())) }
        menu("Games", R.string.menu_move_next_page)
        assertEquals(listOf("games"), home().page(1).map { it.id })
        compose.onNodeWithText("Games").assertDoesNotExist()
        click(s(R.string.page_tap_next))
        compose.onNodeWithText("Games").assertExists()
    }

    @Test fun homeMenuAddPageAddsAPage() {
        // Empties Home so the empty-home hint is on screen to long-press. pageCount should then go
        // from 1 to 2.
        app.store.update { HomeState() }
        compose.waitForIdle()
        menu(s(R.string.hint_empty), R.string.menu_add_page)
        assertEquals(2, home().pageCount)
        compose.onNodeWithText(s(R.string.hint_empty_page)).assertExists()
    }

    @Test fun editBannerAddsAndDoneOrLeavingLocksAgain() {
        // Choosing Colour passes the lock and opens edit mode. That is what shows the banner with
        // Add.
        menu("Mail", R.string.menu_color)
        click(s(R.string.edit_add))
        compose.onNodeWithText(s(R.string.widgets_builtin)).assertExists()
        // Back closes the picker. Home stays in edit mode, so Done is still there to tap.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click(s(R.string.edit_done))
        compose.onNodeWithText(s(R.string.edit_banner)).assertDoesNotExist()
        menu("Mail", R.string.menu_color)
        assertTrue(app.lock.editing.value)
        // Moving the activity back to CREATED clears editing. Resuming afterwards must not bring
        // the banner back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(app.lock.editing.value)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(s(R.string.edit_banner)).assertDoesNotExist()
    }

    @Test fun gridSlotTapLaunchesDoubleTapShowsShortcutsLongPressClears() {
        // The store is changed on the UI thread. Only slot 1 is filled, leaving its neighbours
        // showing "+".
        compose.runOnUiThread { app.store.setGrid(Grid().withSlot(1, AppRef("org.example.mail", "org.example.mail.Main"))) }
        compose.waitForIdle()
        // Slot 1 lies halfway between the empty slots 0 and 2.
        val (a, b) = compose.onAllNodesWithText("+").fetchSemanticsNodes().map { it.boundsInRoot.center }
        // For example, with "+" centres at x=50 and x=250, the tap lands at x=150, the centre of
        // slot 1, if the slots are evenly spaced.
        val slot = (a + b) / 2f
        compose.onRoot().performTouchInput { click(slot) }
        compose.waitForIdle()
        assertEquals(ComponentName("org.example.mail", "org.example.mail.Main"), shadowOf(app).nextStartedActivity.component)
        app.prefs.doubleTapShortcuts = true
        compose.waitForIdle()
        // The double tap opens the shortcuts list only because the doubleTapShortcuts pref was set
        // just above. Tapping the "none" entry leaves it.
        compose.onRoot().performTouchInput { doubleClick(slot) }
        click(s(R.string.shortcuts_none))
        compose.onRoot().performTouchInput { longClick(slot, durationMillis = 9_000) }
        compose.waitForIdle()
        yes()
        click(s(R.string.menu_clear_slot))
        // Clearing slot 1 empties it in the store and brings the count of "+" nodes back to four.
        assertNull(home().grid!!.slot(1))
        assertEquals(4, compose.onAllNodesWithText("+").fetchSemanticsNodes().size)
    }

    @Test fun promptsSetMindfulMinutesNameANewCategoryAndRenameIt() {
        // Home now holds a single mindful tile whose title shows 20 minutes.
        compose.runOnUiThread { app.store.update { HomeState(tiles = listOf(MindfulTile(id = "zen"))) } }
        compose.waitForIdle()
        click(s(R.string.mindful_period_title, 20))
        // performTextInput appends to the field. The title reading 5 afterwards shows the prompt
        // opened with an empty field.
        compose.onNode(hasSetTextAction()).performTextInput("5")
        click(s(R.string.action_ok))
        compose.onNodeWithText(s(R.string.mindful_period_title, 5)).assertExists()
        // A 9 s hold at 80 % of the screen height lands on empty space below the one tile, which
        // opens the Home menu.
        compose.onRoot().performTouchInput { longClick(center.copy(y = height * 0.8f), durationMillis = 9_000) }
        compose.waitForIdle()
        yes()
        click(s(R.string.menu_add_app))
        // Picks Atlas then Café. Done then asks for the category's name, and the apps are stored
        // in the order they were picked.
        listOf("Atlas", "Café").forEach(::click)
        click(s(R.string.action_done))
        compose.onNode(hasSetTextAction()).performTextInput("Tools")
        click(s(R.string.action_ok))
        val tools = home().allTiles.filterIsInstance<CategoryTile>().single()
        assertEquals(listOf("org.example.atlas", "org.example.cafe"), tools.apps.map { it.packageName })
        // Still in edit mode: a plain long press opens the tile's menu.
        compose.onNodeWithText("Tools").performTouchInput { longClick() }
        click(s(R.string.menu_rename))
        // Replaces the field's text instead of appending, because the rename prompt may be
        // prefilled with the current name.
        compose.onNode(hasSetTextAction()).performTextReplacement("Kit")
        click(s(R.string.action_ok))
        // Looks the tile up by its old id, so the rename must keep the id.
        assertEquals("Kit", (home().allTiles.first { it.id == tools.id } as CategoryTile).name)
    }
}
