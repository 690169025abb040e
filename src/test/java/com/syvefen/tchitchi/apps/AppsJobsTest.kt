/*
 * The installed-apps jobs through the running launcher: the drawer opened from Home, its search,
 * its long-press menu (hide, rename, add to home, add to a category), the multi picker, the
 * category screens, the hidden-apps, Arrange and Recents screens. The host's apps come from
 * stubs.World.
 */
package com.syvefen.tchitchi.apps

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.os.Process
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.PickMode
import com.syvefen.tchitchi.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsageStatsManager
import stubs.World

/**
 * Runs on Robolectric with a fixed screen size, so layout positions, and the vertical order
 * checked through top, are the same in every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppsJobsTest {
    /**
     * Starts MainActivity before each test; every test then drives it through its composed UI or
     * its store.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it always reads the application of the activity that is running now.
     */
    private val app get() = compose.activity.app
    private fun s(id: Int) = compose.activity.getString(id)
    /**
     * Reads the activity's private nav field through reflection, so tests can push and pop screens
     * directly.
     */
    private fun nav() = MainActivity::class.java.getDeclaredField("nav").apply { isAccessible = true }.get(compose.activity) as Nav
    /**
     * A null screen pops and any other screen is pushed; both run on the UI thread, then the test
     * waits for the UI to settle.
     */
    private fun go(screen: Screen?) { compose.runOnUiThread { if (screen == null) nav().pop() else nav().push(screen) }; compose.waitForIdle() }
    /**
     * Builds a reference whose activity is the package name plus ".Main", the same form the launch
     * assertions expect, such as "org.example.zither.Main".
     */
    private fun ref(pkg: String) = AppRef(pkg, "$pkg.Main")
    /**
     * Throws when no tile has the id or when that tile is not a CategoryTile.
     */
    private fun category(id: String) = app.store.state.value.allTiles.first { it.id == id } as CategoryTile

    /**
     * Installs the stub host apps before each test and waits until the UI has picked them up.
     */
    @Before fun host() { World.setUp(); compose.waitForIdle() }

    private fun openDrawer() { compose.onRoot().performTouchInput { swipeLeft() }; compose.waitForIdle() }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    /**
     * Long-presses the node labelled label to open its menu, waits for the menu to appear, then
     * taps the entry whose string id is item.
     */
    private fun menu(label: String, item: Int) {
        compose.onNodeWithText(label).performTouchInput { longClick() }
        compose.waitForIdle()
        click(s(item))
    }
    /** Says Yes to the three steps of the layout lock, each once its pause is over. */
    private fun unlock() = repeat(3) { compose.mainClock.advanceTimeBy(1_000); click(s(R.string.yes)) }
    /**
     * Top edge in root coordinates. If a list of tops equals its sorted copy, the labels appear
     * top to bottom in that order.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Checks that Atlas, Café, Mail and Zither are stacked in label order, that a tap starts
     * Zither's Main activity, and that the drawer title is gone afterwards.
     */
    @Test fun swipeLeftOpensTheDrawerSortedByLabelAndATapLaunches() {
        openDrawer()
        compose.onNodeWithText(s(R.string.drawer_title).lowercase()).assertExists()
        val tops = listOf("Atlas", "Café", "Mail", "Zither").map(::top)
        assertEquals(tops.sorted(), tops)
        click("Zither")
        assertEquals(ComponentName("org.example.zither", "org.example.zither.Main"), shadowOf(app).nextStartedActivity.component)
        compose.onNodeWithText(s(R.string.drawer_title).lowercase()).assertDoesNotExist()
    }

    @Test fun searchIgnoresAccentsAndCase() {
        openDrawer()
        // Upper-case "CAFE" without an accent must still find "Café", while "Mail" is filtered
        // out.
        compose.onNode(hasSetTextAction()).performTextInput("CAFE")
        compose.onNodeWithText("Café").assertExists()
        compose.onNodeWithText("Mail").assertDoesNotExist()
    }

    @Test fun hideTakesTheAppOutOfTheDrawer() {
        openDrawer()
        menu("Mail", R.string.menu_hide)
        unlock()
        compose.onNodeWithText("Mail").assertDoesNotExist()
        // The hidden list must hold exactly Mail's reference and nothing else.
        assertEquals(listOf(ref("org.example.mail")), app.store.state.value.hidden)
    }

    @Test fun addToHomeThenRenameShowOnHomeAndInTheDrawer() {
        openDrawer()
        menu("Atlas", R.string.menu_add_to_home)
        unlock()
        menu("Atlas", R.string.menu_rename)
        // Picks the text field that holds "Atlas", so the replacement goes into the rename dialog.
        compose.onNode(hasSetTextAction() and hasText("Atlas")).performTextReplacement("Globe")
        click(s(R.string.action_ok))
        compose.onNodeWithText("Globe").assertExists()
        compose.onNodeWithText("Atlas").assertDoesNotExist()
        go(null)
        // Back on Home, the match accepts any case and surrounding text for the new label.
        compose.onNodeWithText("Globe", substring = true, ignoreCase = true).assertExists()
    }

    @Test fun addToCategoryPutsTheAppInTheCategory() {
        // Created directly in the store before the drawer opens, so the category list offers
        // "Work".
        val work = CategoryTile(name = "Work").also { app.store.addTile(it) }
        openDrawer()
        menu("Café", R.string.menu_add_to_category)
        unlock()
        click("Work")
        assertEquals(listOf(ref("org.example.cafe")), category(work.id).apps)
        go(Screen.Category(work.id))
        compose.onNodeWithText("Café").assertExists()
        compose.onNodeWithText("Mail").assertDoesNotExist()
    }

    /**
     * The apps are tapped as Zither, Atlas, Café, yet they are stored and shown in label order:
     * Atlas, Café, Zither.
     */
    @Test fun multiPickerHandsItsPicksBackInListOrder() {
        val work = CategoryTile(name = "Work").also { app.store.addTile(it) }
        go(Screen.CategoryEdit(work.id))
        click(s(R.string.category_add_apps))
        listOf("Zither", "Atlas", "Café").forEach(::click)
        click(s(R.string.action_done))
        assertEquals(listOf("org.example.atlas", "org.example.cafe", "org.example.zither"), category(work.id).apps.map { it.packageName })
        val tops = listOf("Atlas", "Café", "Zither").map(::top)
        assertEquals(tops.sorted(), tops)
    }

    @Test fun hiddenScreenUnhides() {
        // Hidden directly in the store, so only the unhide path goes through the UI.
        app.store.setHidden(ref("org.example.mail"), true)
        go(Screen.Hidden)
        click("Mail")
        unlock()
        compose.onNodeWithText("Mail").assertDoesNotExist()
        go(null)
        // Opens the drawer screen by pushing it rather than by swiping.
        go(Screen.Apps(PickMode.Drawer))
        compose.onNodeWithText("Mail").assertExists()
    }

    @Test fun categoryScreenLaunchesAndRemovesAndItsEditRenames() {
        // The category starts with Atlas and Café, so after the removal only Atlas is left.
        val work = CategoryTile(name = "Work", apps = listOf(ref("org.example.atlas"), ref("org.example.cafe"))).also { app.store.addTile(it) }
        go(Screen.Category(work.id))
        menu("Café", R.string.menu_remove_from_category)
        unlock()
        assertEquals(listOf(ref("org.example.atlas")), category(work.id).apps)
        click(s(R.string.menu_edit))
        click(s(R.string.menu_rename))
        compose.onNode(hasSetTextAction() and hasText("Work")).performTextReplacement("Play")
        click(s(R.string.action_ok))
        assertEquals("Play", category(work.id).name)
        // Pops one screen; Atlas must then still be listed, and a tap starts its Main activity.
        go(null)
        click("Atlas")
        assertEquals(ComponentName("org.example.atlas", "org.example.atlas.Main"), shadowOf(app).nextStartedActivity.component)
    }

    /**
     * Work is added before Atlas. The drag must put Atlas first in the order of the home tiles.
     */
    @Test fun arrangeReordersTheHomeTiles() {
        val work = CategoryTile(name = "Work").also { app.store.addTile(it) }
        val atlas = AppTile(app = ref("org.example.atlas")).also { app.store.addTile(it) }
        go(Screen.Arrange)
        compose.onNodeWithText("Work").performTouchInput {
            down(center)
            // Holding a little past the long-press timeout starts the drag. Ten moves of half the
            // node's height each then carry Work five heights down, below Atlas.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(0f, height / 2f)) }
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(atlas.id, work.id), app.store.state.value.tiles.map { it.id })
    }

    @Test fun recentsAsksForUsageAccessThenListsTheRecentlyUsed() {
        val ops = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
        // With usage access set to ignored, the Recents screen must show its permission prompt
        // instead of a list.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        go(Screen.Recents)
        compose.onNodeWithText(s(R.string.recents_permission)).assertExists()
        go(null)
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // Each entry's last use is now minus hours × 3,600,000 ms: Mail is 1 hour ago, Atlas 2
        // hours ago, and Zither 216 hours ago, while every bucket starts 86,400,000 ms (one day)
        // back.
        val now = System.currentTimeMillis()
        // Zither's bucket overlaps the last week, but it was last used nine days ago.
        listOf("org.example.mail" to 1, "org.example.atlas" to 2, "org.example.zither" to 216).forEach { (pkg, hoursAgo) ->
            usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 86_400_000).setLastTimeStamp(now)
                .setLastTimeUsed(now - hoursAgo * 3_600_000L).build())
        }
        // Pushed again after access is allowed, so the screen reads the seeded usage stats.
        go(Screen.Recents)
        compose.onNodeWithText("Zither").assertDoesNotExist()
        // Mail, used an hour ago, must sit above Atlas, used two hours ago: the most recent use
        // comes first.
        assertEquals(listOf(top("Mail"), top("Atlas")).sorted(), listOf(top("Mail"), top("Atlas")))
    }
}
