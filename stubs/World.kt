/*
 * Stand-in for the phone the launcher runs on, shared by the start and the tests: before the
 * launcher starts it lays out what the host would hold (installed apps, the system providers'
 * rows, the outside servers) with Robolectric's shadows and the other stand-ins in this folder.
 */
package stubs

object World {
    /** Lays out the host; the start calls it before MainActivity is launched. */
    fun setUp() {
        // ── APPS: installed launcher apps ──
        // ── PHONE: contacts and call-log providers, directory server ──
        // ── WIDGETS: calendar and task providers, weather server ──
        // ── MESSAGES ──
    }
}
