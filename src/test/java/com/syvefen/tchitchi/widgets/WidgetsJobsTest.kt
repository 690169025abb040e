/*
 * The weather, calendar, tasks, mindful and word jobs on the started launcher: the weather tile
 * asks the weather stand-in for the typed city, the calendar tile and agenda read the calendar
 * stand-in, a chosen task list takes a new task in the task app's stand-in, the mindful setup
 * sets the tile's mode, and the word screen opens the Littré. The host comes from stubs.World.
 */
package com.syvefen.tchitchi.widgets

import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.data.Tile
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.data.WordTile
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.World

/**
 * Runs under Robolectric. The compose rule launches MainActivity for each test, so every test
 * starts on the launcher's first screen with a fresh activity.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetsJobsTest {
    /**
     * Launches MainActivity and gives the tests its activity and its Compose semantics tree.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, because this class is built before the rule has
     * launched the activity, so compose.activity can only be read once a test runs.
     */
    private val app get() = compose.activity.app
    /**
     * Taken when the test class is built, just before each test, so the calendar events below are
     * placed relative to the real clock the app reads.
     */
    private val now = System.currentTimeMillis()
    /**
     * Formats the app's own string resources with arguments, so the expected texts follow whatever
     * locale the activity resolves.
     */
    private fun s(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * Reads MainActivity's private field named "nav" by reflection; renaming that field breaks
     * this helper at run time, not at compile time.
     */
    private fun nav() = MainActivity::class.java.getDeclaredField("nav").apply { isAccessible = true }.get(compose.activity) as Nav
    /**
     * Pushes on the UI thread, then waits for idle so the next lookup sees the new screen
     * composed.
     */
    private fun go(screen: Screen) { compose.runOnUiThread { nav().push(screen) }; compose.waitForIdle() }
    private fun add(tile: Tile) { compose.runOnUiThread { app.store.addTile(tile) }; compose.waitForIdle() }
    /**
     * onNodeWithText must match exactly one node, so the click fails if the text is missing or
     * appears twice; the match is case-sensitive.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    /**
     * Targets the only node with a set-text action, so the screen must show exactly one text
     * field. The IME action submits the text, and callers follow it with waitFor because the
     * answer arrives later.
     */
    private fun type(text: String) { compose.onNode(hasSetTextAction()).performTextInput(text); compose.onNode(hasSetTextAction()).performImeAction() }
    /**
     * Polls for up to 10 000 ms until at least one node shows the text and fails with a timeout
     * otherwise; needed where results come from background work such as an HTTP look-up.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Before fun host() { World.setUp(); compose.waitForIdle() }

    @Test fun aTypedCityShowsItsForecastAndAnUnknownOneNoLocation() {
        add(WeatherTile())
        click(s(R.string.weather_no_location))
        // Typed without the accent, while the expected "genève" below shows that the tile displays
        // the found city's name, not the typed text.
        type("geneve")
        waitFor("genève")
        // Expects the minimum 2 and maximum 9 from the forecast served for that city.
        waitFor(s(R.string.weather_min_max, 2, 9))
        // Tapping the city name opens the field again; a name with no match must bring back the
        // no-location text.
        click("genève")
        type("Atlantis")
        waitFor(s(R.string.weather_no_location))
    }

    @Test fun theCalendarTileShowsThePickedEventAndTheAgendaBoth() {
        // One hour in milliseconds: 3 600 000.
        val hour = 60 * 60 * 1000L
        // Dentist starts in 30 minutes; Concert starts 26 hours from now, so only Dentist should
        // reach the tile while the agenda lists both.
        event("Dentist", now + hour / 2, now + hour)
        event("Concert", now + 26 * hour, now + 28 * hour)
        add(CalendarTile())
        compose.onNodeWithText("Dentist").assertExists()
        compose.onNodeWithText("Concert").assertDoesNotExist()
        click("Dentist")
        // The new-event text only shows that the agenda screen opened.
        compose.onNodeWithText(s(R.string.agenda_new_event)).assertExists()
        compose.onNodeWithText("Dentist").assertExists()
        compose.onNodeWithText("Concert").assertExists()
    }

    @Test fun aChosenListTakesANewTask() {
        go(Screen.TasksSetup(null))
        waitFor("Courses")
        click("Courses")
        // A separate node from the list name "Courses" above, since text matching is
        // case-sensitive.
        click("courses")
        type("milk")
        waitFor("milk")
        // Reads back every row of the task provider as title and list id pairs.
        val titles = app.contentResolver.query(TaskSource.TASKS, arrayOf("title", "list_id"), null, null, null)!!.use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) }
        }
        // single() throws unless the provider holds exactly one list; the test expects one task,
        // "milk", filed under that list's id.
        assertEquals(listOf("milk" to TaskSource(app).lists().single().id), titles)
    }

    @Test fun theMindfulSetupChoosesTheMode() {
        go(Screen.MindfulSetup(null))
        click(s(R.string.mindful_interval_only))
        // After choosing interval-only, the interval title shows 10 and the period title with 20
        // must be gone.
        compose.onNodeWithText(s(R.string.mindful_interval_title, 10)).assertExists()
        compose.onNodeWithText(s(R.string.mindful_period_title, 20)).assertDoesNotExist()
    }

    @Test fun theWordScreenOpensTheLittre() {
        add(WordTile())
        click(s(R.string.widget_word_desc))
        // Entered without an IME action, unlike type(), so only the button below acts on the word.
        compose.onNode(hasSetTextAction()).performTextInput("épure")
        click(s(R.string.open_in_littre))
        // Robolectric's queue of started activities; it gives null if nothing was started, and the
        // next line then throws.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The é is sent percent-encoded as its two UTF-8 bytes in the path.
        assertEquals("https://www.littre.org/definition/%C3%A9pure", opened.dataString)
    }

    /**
     * Inserts with calendar id 1 and only a title and times, so any other column is left to the
     * provider's defaults.
     */
    private fun event(title: String, begin: Long, end: Long) {
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, 1L)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, end)
        })
    }
}
