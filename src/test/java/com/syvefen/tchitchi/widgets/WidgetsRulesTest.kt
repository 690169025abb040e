/*
 * The rules the widgets rest on: which event AgendaPick's line shows and when that can change,
 * and when the mindful bell rings next.
 */
package com.syvefen.tchitchi.widgets

import com.syvefen.tchitchi.data.MindfulTile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WidgetsRulesTest {
    private val now = 1_000_000_000L
    private val min = 60_000L
    private fun timed(id: Long, begin: Long, end: Long) = EventInfo(id, "t$id", now + begin * min, now + end * min, false, null)
    private fun allDay(id: Long, begin: Long, end: Long) = EventInfo(id, "d$id", now + begin * min, now + end * min, true, null)

    @Test fun theLinePrefersRunningThenSoonThenTodayThenTheNearest() {
        val running = timed(1, -10, 20)
        val soon = timed(2, 45, 90)
        val far = timed(3, 90, 120)
        val today = allDay(4, -600, 800)
        assertEquals(running, AgendaPick.line(listOf(today, soon, running), now))
        assertEquals(soon, AgendaPick.line(listOf(today, far, soon), now))
        // A timed event further than LEAD does not beat a started all-day event...
        assertEquals(today, AgendaPick.line(listOf(far, today), now))
        // ...and is the nearest left without one; on equal begins the all-day one comes first.
        assertEquals(far, AgendaPick.line(listOf(far, timed(5, 200, 300)), now))
        assertEquals(allDay(6, 90, 1500), AgendaPick.line(listOf(far, allDay(6, 90, 1500)), now))
        assertNull(AgendaPick.line(listOf(timed(7, -60, 0), allDay(8, -1500, -60)), now))
    }

    @Test fun theLineChangesAtAWindowABeginOrAnEnd() {
        assertEquals(now + 30 * min, AgendaPick.nextChange(listOf(timed(1, 90, 120)), now))
        assertEquals(now + 20 * min, AgendaPick.nextChange(listOf(timed(1, -10, 20), timed(2, 50, 60)), now))
        assertEquals(now + 50 * min, AgendaPick.nextChange(listOf(timed(2, 50, 60)), now + 40 * min))
        assertNull(AgendaPick.nextChange(listOf(timed(1, -60, -10)), now))
    }

    @Test fun theBellRingsByItsMode() {
        val from = now - 25 * min
        assertEquals(now + 5 * min, nextBell(MindfulTile(mode = "interval", intervalMin = 10), from, now))
        assertEquals(now + 35 * min, nextBell(MindfulTile(mode = "period", durationMin = 60), from, now))
        // Both: every interval, but never past the period's end, and nothing once it is over.
        assertEquals(now + 5 * min, nextBell(MindfulTile(mode = "both", intervalMin = 10, durationMin = 38), from, now - min))
        assertEquals(now + 13 * min, nextBell(MindfulTile(mode = "both", intervalMin = 10, durationMin = 38), from, now + 6 * min))
        assertNull(nextBell(MindfulTile(mode = "both", intervalMin = 10, durationMin = 20), from, now))
    }
}
