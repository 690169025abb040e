/*
 * The data layer's rules: home pages and the store's purge.
 */
package com.syvefen.tchitchi.data

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Exercises pure HomeState page helpers and a HomeStore built on the test Application's context,
 * with no activity running.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val a = AppRef("com.a", "com.a.Main")
    private val b = AppRef("com.b", "com.b.Main")
    /**
     * The work app has user 10, so it stands in another profile than a and b; the purge test shows
     * that it is dropped too.
     */
    private val work = AppRef("com.w", "com.w.Main", user = 10)

    @Test
    fun pagesReadReplaceFindAndFlatten() {
        val clock = ClockTile()
        val book = BookTile()
        val notes = NotesTile()
        // The state has three pages: tiles is page 0, and morePages gives pages 1 and 2.
        val s = HomeState(tiles = listOf(clock), morePages = listOf(HomePage(listOf(book)), HomePage(listOf(notes))))
        assertEquals(3, s.pageCount)
        assertEquals(listOf(book), s.page(1))
        // The test expects a negative index to give page 0, an index past the end to give an empty
        // list, and an unknown tile id to give page 0.
        assertEquals(listOf(clock), s.page(-1))
        assertEquals(emptyList<Tile>(), s.page(5))
        assertEquals(2, s.pageOf(notes.id))
        assertEquals(0, s.pageOf("missing"))
        // withPage replaces the whole content of one page; the next assertion shows that an index
        // past the end leaves the state equal to before.
        val moved = s.withPage(2, listOf(notes, clock))
        assertEquals(listOf(notes, clock), moved.page(2))
        assertEquals(s, s.withPage(9, emptyList()))
        // Flattening joins the pages in page order into one page, so the result's pageCount is 1.
        val flat = s.flattened()
        assertEquals(listOf(clock, book, notes), flat.tiles)
        assertEquals(1, flat.pageCount)
    }

    @Test
    fun purgeDropsMissingAppsOfEveryProfile() {
        val store = HomeStore(context)
        val cat = CategoryTile(name = "Read", apps = listOf(a, b, work))
        store.addTile(AppTile(app = b))
        store.addTile(AppTile(app = work))
        store.addTile(cat)
        // The grid holds b in slot 0 and a in slot 1.
        store.setGrid(Grid().withSlot(0, b).withSlot(1, a))
        store.setHidden(b, true)
        val known = setOf(a)
        // MainActivity's test: gone from the known apps.
        store.purge { it !in known }
        val s = store.state.value
        assertEquals(emptyList<AppRef>(), s.tiles.filterIsInstance<AppTile>().map { it.app })
        assertEquals(listOf(a), (s.allTiles.single { it.id == cat.id } as CategoryTile).apps)
        // b's slot is emptied to null rather than removed, so a stays in slot 1.
        assertEquals(listOf(null, a), s.grid!!.slots)
        assertEquals(emptyList<AppRef>(), s.hidden)
    }
}
