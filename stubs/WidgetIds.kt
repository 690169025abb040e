/*
 * Stand-in for the system's app-widget service behind AppWidgetHost, which Robolectric lacks: its
 * host hands out one fixed id and forgets deletions (deleteAppWidgetId does nothing without the
 * service). This shadow hands out ids 1, 2, 3… and keeps the ids the host holds until it deletes
 * them. Tests name it in @Config(shadows = [WidgetIds::class]).
 */
package stubs

import android.appwidget.AppWidgetHost
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost

@Implements(AppWidgetHost::class)
class WidgetIds : ShadowAppWidgetHost() {
    @Implementation
    override fun allocateAppWidgetId(): Int = (++last).also { held += it }

    @Implementation
    protected fun deleteAppWidgetId(appWidgetId: Int) { held -= appWidgetId }

    companion object {
        private var last = 0
        /** The ids allocated and not yet deleted. */
        val held = mutableSetOf<Int>()
    }
}
