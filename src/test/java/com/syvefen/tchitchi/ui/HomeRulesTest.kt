/*
 * The rules under Home: how pack places tiles in two columns, the row arithmetic of a page, and
 * the edit lock's request / granted / cancel / lock.
 */
package com.syvefen.tchitchi.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeRulesTest {
    @Test fun packPairsNarrowTilesAndStartsWideOnesOnANewRow() {
        // a, b narrow; c wide after them; d narrow alone; e wide of 0 rows; f narrow trailing.
        val wide = mapOf("c" to 2, "e" to 0)
        val p = pack(listOf("a", "b", "c", "d", "e", "f")) { Footprint(it in wide, wide[it] ?: 1) }
        assertEquals(
            listOf(Placed("a", 0, 0, false, 1), Placed("b", 0, 1, false, 1), Placed("c", 1, 0, true, 2),
                Placed("d", 3, 0, false, 1), Placed("e", 4, 0, true, 1), Placed("f", 5, 0, false, 1)),
            p.placed,
        )
        assertEquals(6, p.rowsUsed)
    }

    @Test fun rowArithmetic() {
        assertEquals(5, rowsOnPage(1000f, 200f, 10f))
        assertEquals(0, rowsOnPage(0f, 200f, 10f))
        assertEquals(1, rowsOnPage(50f, 200f, 10f))
        assertEquals(3, rowsFor(500f, 200f, 10f))
        assertEquals(4, rowsFor(5000f, 200f, 10f))
        assertEquals(1, rowsFor(500f, 0f, 10f))
        assertEquals(192f, rowHeight(1000f, 5, 10f), 0.001f)
        assertEquals(0f, rowHeight(1000f, 0, 10f), 0f)
    }

    @Test fun editLockParksTheActionUntilGrantedAndLocksAgain() {
        val lock = EditLock()
        var runs = 0
        lock.request { runs++ }
        assertTrue(lock.asking); assertEquals(0, runs)
        lock.cancel()
        assertFalse(lock.asking)
        lock.granted()
        assertEquals(0, runs)   // the cancelled action is gone
        lock.lock()
        lock.request { runs++ }
        lock.granted()
        assertTrue(lock.editing.value); assertEquals(1, runs)
        lock.request { runs++ }  // in edit mode it runs at once
        assertFalse(lock.asking); assertEquals(2, runs)
        lock.lock()
        assertFalse(lock.editing.value)
    }
}
