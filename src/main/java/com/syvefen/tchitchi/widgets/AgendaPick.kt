/*
 * Chooses which event the agenda tile's single line shows at a given instant, and computes the
 * next instant at which that choice could change, so the tile can be refreshed then.
 */
package com.syvefen.tchitchi.widgets

/** Picks what the agenda tile's single line should show for a given instant. */
object AgendaPick {
    /** Announce a timed event this long before it begins. */
    const val LEAD = 60 * 60 * 1000L

    /**
     * The event the agenda line should show at [now], or null if every event
     * is past its end:
     * 1. a timed event currently running;
     * 2. otherwise the next timed event, once it's within [LEAD] of starting;
     * 3. otherwise a full-day event that has started;
     * 4. otherwise the nearest upcoming event (full-day or a distant timed one).
     */
    fun line(items: List<EventInfo>, now: Long): EventInfo? {
        // Events whose end is at or before now are dropped. The rest are sorted by begin time, and
        // on equal begins all-day events come first because false sorts before true.
        val candidates = items.filter { it.end > now }.sortedWith(compareBy({ it.begin }, { !it.allDay }))
        val timed = candidates.filterNot { it.allDay }
        timed.firstOrNull { it.begin <= now }?.let { return it }
        // Only the earliest upcoming timed event is checked. For example, one starting in 90
        // minutes is more than LEAD away, so it is skipped here and can only be picked by the
        // fallback below.
        timed.firstOrNull { it.begin > now }?.let { if (it.begin - now <= LEAD) return it }
        candidates.firstOrNull { it.allDay && it.begin <= now }?.let { return it }
        // This line is reached only when no rule above applied, and it returns the earliest
        // remaining event or null when none is left.
        return candidates.firstOrNull()
    }

    /** The next moment after [now] at which [line]'s result can change — when an
     *  announcement window opens (begin − LEAD) or an event begins or ends.
     *  Null if nothing's approaching. */
    fun nextChange(items: List<EventInfo>, now: Long): Long? =
        items.flatMap { listOf(it.begin - LEAD, it.begin, it.end) }.filter { it > now }.minOrNull()
}
