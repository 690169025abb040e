/*
 * The home-screen jobs through the running launcher: the stored tiles packed on Home with the
 * grid bar, and the layout changes behind the edit lock (remove, make wide, move to the next page,
 * add a page). The first page comes from stubs.World.homeTiles.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.HomePage
import com.syvefen.tchitchi.data.HomeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.World

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    private fun s(id: Int) = compose.activity.getString(id)
    private fun home() = app.store.state.value

    @Before fun host() { World.setUp(); World.homeTiles(); compose.waitForIdle() }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun bounds(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot
    /** Holds [text] long enough for the locked board, says Yes three times, then picks [item]. */
    private fun menu(text: String, item: Int) {
        compose.onNodeWithText(text).performTouchInput { longClick() }
        compose.waitForIdle()
        // Each step's Yes answers after a pause.
        repeat(3) { compose.mainClock.advanceTimeBy(800); click(s(R.string.yes)) }
        click(s(item))
    }

    @Test fun homeShowsTheStoredTilesPackedAndTheGridBar() {
        // pack: Mail and Games share the first row, Ada is alone on the second.
        val mail = bounds("Mail"); val games = bounds("Games"); val ada = bounds("Ada")
        assertEquals(mail.bottom, games.bottom, 1f)
        assertTrue(games.left > mail.right)
        assertTrue(ada.top > mail.bottom)
        assertEquals(4, compose.onAllNodesWithText("+").fetchSemanticsNodes().size)
    }

    @Test fun removeTakesTheTileOff() {
        menu("Mail", R.string.menu_remove)
        assertTrue(home().allTiles.none { it.id == "mail" })
        compose.onNodeWithText("Mail").assertDoesNotExist()
    }

    @Test fun makeWideGivesTheTileARowOfItsOwn() {
        menu("Games", R.string.menu_make_wide)
        assertEquals(listOf("games"), home().wide)
        assertTrue(bounds("Games").top > bounds("Mail").bottom)
    }

    @Test fun moveToTheNextPagePutsTheTileThere() {
        app.store.update { it.copy(morePages = listOf(HomePage())) }
        menu("Games", R.string.menu_move_next_page)
        assertEquals(listOf("games"), home().page(1).map { it.id })
        compose.onNodeWithText("Games").assertDoesNotExist()
        click(s(R.string.page_tap_next))
        compose.onNodeWithText("Games").assertExists()
    }

    @Test fun homeMenuAddPageAddsAPage() {
        app.store.update { HomeState() }
        compose.waitForIdle()
        menu(s(R.string.hint_empty), R.string.menu_add_page)
        assertEquals(2, home().pageCount)
        compose.onNodeWithText(s(R.string.hint_empty_page)).assertExists()
    }
}
