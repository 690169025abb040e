/*
 * Stand-in for the system's app-widget service behind AppWidgetHost, which Robolectric lacks: its
 * host hands out one fixed id and forgets deletions (deleteAppWidgetId does nothing without the
 * service). This shadow hands out ids 1, 2, 3… and keeps the ids the host holds until it deletes
 * them, and starts a bound provider's configure activity as the system does. The start and the
 * tests name it in @Config(shadows = [WidgetIds::class]).
 */
package stubs

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost

@Implements(AppWidgetHost::class)
class WidgetIds : ShadowAppWidgetHost() {
    @Implementation
    override fun allocateAppWidgetId(): Int = (++last).also { held += it }

    @Implementation
    protected fun deleteAppWidgetId(appWidgetId: Int) { held -= appWidgetId }

    /** Starts the configure activity of the provider bound to [appWidgetId]; with none, nothing is found to start. */
    @Implementation
    protected fun startAppWidgetConfigureActivityForResult(activity: Activity, appWidgetId: Int, intentFlags: Int, requestCode: Int, options: Bundle?) {
        val configure = AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId)?.configure ?: throw ActivityNotFoundException()
        activity.startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(configure)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId).addFlags(intentFlags), requestCode, options)
    }

    companion object {
        private var last = 0
        /** The ids allocated and not yet deleted. */
        val held = mutableSetOf<Int>()
    }
}
