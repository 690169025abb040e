/*
 * The data layer's jobs through the running launcher: a tile added through the store and a setting
 * changed on the Settings screen are still there after the activity is recreated and after a
 * restart (a new HomeStore and Prefs reading the same files, as a new App would).
 */
package com.syvefen.tchitchi.data

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.World

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DataJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.app
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)

    @Before fun host() { World.setUp(); compose.waitForIdle() }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }

    /** Builds the store and settings anew from their files, then recreates the activity. */
    private fun restart() {
        compose.runOnUiThread { app.store = HomeStore(app); app.prefs = Prefs(app) }
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }

    @Test fun addedTileStaysAfterRecreateAndRestart() {
        compose.runOnUiThread { app.store.addTile(CategoryTile(name = "Reading")) }
        compose.waitForIdle()
        compose.onNodeWithText("Reading").assertExists()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.onNodeWithText("Reading").assertExists()
        restart()
        compose.onNodeWithText("Reading").assertExists()
    }

    @Test fun settingChangedOnSettingsStaysAfterRestart() {
        compose.onNodeWithText(s(R.string.hint_empty)).performTouchInput { longClick() }
        compose.waitForIdle()
        while (compose.onAllNodes(hasText(s(R.string.yes))).fetchSemanticsNodes().isNotEmpty()) click(s(R.string.yes))
        click(s(R.string.menu_settings))
        compose.onNodeWithText(s(R.string.settings_haptics, s(R.string.on))).performScrollTo().performClick()
        restart()
        assertFalse(app.prefs.settings.value.haptics)
    }
}
