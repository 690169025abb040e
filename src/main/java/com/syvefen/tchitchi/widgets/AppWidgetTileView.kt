/*
 * Renders a hosted Android appwidget as a tile and builds that tile's long-press menu. When the
 * widget manager has no info for the tile's id, a text tile is shown instead, and it offers
 * re-binding when that is possible. Otherwise an AndroidView creates the host view once and
 * resizes it on each update to the page width and the tile height in dp. The menu items write
 * changes back through app.store or hand off to MainActivity.
 */
package com.syvefen.tchitchi.widgets

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.ui.LocalTileHeight
import com.syvefen.tchitchi.ui.MenuItem
import com.syvefen.tchitchi.ui.PAGE_MARGIN
import com.syvefen.tchitchi.ui.TextTile
import com.syvefen.tchitchi.ui.cellHeight
import com.syvefen.tchitchi.ui.findActivity
import com.syvefen.tchitchi.ui.rowPadH
import com.syvefen.tchitchi.ui.rowsFor

/**
 * A tile that hosts a real Android appwidget inside an [AndroidView]. The host view
 * needs an explicit size, so it gets the tile's measured height (or its cell height)
 * and the page width less the row padding and page margins.
 */
@Composable
fun AppWidgetTileView(tile: AppWidgetTile, app: App, onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on appWidgetId, so the info lookup runs again only when the tile's id changes.
    val info = remember(tile.appWidgetId) { app.widgetManager.getAppWidgetInfo(tile.appWidgetId) }
    if (info == null) {
        // No widget info for this id. An unbound tile (negative id) whose provider is
        // still installed can be re-bound; otherwise the widget is reported as missing.
        val recoverable = tile.appWidgetId < 0 && tile.provider.isNotBlank() &&
            app.widgetManager.installedProviders.any { it.provider.flattenToString() == tile.provider }
        if (recoverable) {
            // A tap re-binds only when the context resolves to a MainActivity. Otherwise the tap
            // does nothing.
            TextTile(stringResource(R.string.widget_not_placed) + " · " + tile.label,
                onClick = { (ctx.findActivity() as? MainActivity)?.bindRestoredWidgets(tile) },
                onLongPress = onLongPress)
        } else {
            TextTile(stringResource(R.string.widget_not_installed) + " · " + tile.label,
                onClick = {}, onLongPress = onLongPress)
        }
        // Returning early keeps the widget host from being asked for a view when there is no
        // provider info.
        return
    }
    val measured = LocalTileHeight.current
    // Without a measured height, the height is the cell height times the tile's cell count. For
    // example, 80 and 2 give 160 dp.
    val height = if (measured != null) measured else cellHeight() * tile.cellCount()
    val density = LocalDensity.current
    val padH = rowPadH
    // Half of rowPadH goes on each side, so the total horizontal inset equals padH.
    Box(modifier = Modifier.fillMaxWidth().height(height).padding(horizontal = padH / 2), contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxWidth().height(height),
            factory = { context ->
                LongPressHost(context, onLongPress).apply {
                    // The factory runs only when the AndroidView is created. The hosted view is
                    // built from the application context.
                    val view = app.widgetHost.createView(context.applicationContext, tile.appWidgetId, info)
                    // No padding of our own: the provider pads its widget (or it doesn't).
                    view.setPadding(0, 0, 0, 0)
                    // The widget is the host's only child, at index 0, and update reads it back
                    // from there.
                    addView(view, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            },
            update = { host ->
                (host.getChildAt(0) as? AppWidgetHostView)?.let { view ->
                    // Size the widget host view to the page width but our measured height.
                    val contentWidth = ctx.resources.displayMetrics.widthPixels / density.density -
                        padH.value - 2 * PAGE_MARGIN.value
                    // contentWidth is in dp: screen pixels divided by density, minus padH and both
                    // page margins. For example, 1080 px at density 2.625 gives about 411.4 dp,
                    // and with padH 16 and PAGE_MARGIN 8 that leaves 379.4.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android S on, a single size (width and height in dp) is passed.
                        view.updateAppWidgetSize(Bundle.EMPTY,
                            listOf(SizeF(contentWidth, height.value)))
                    } else {
                        // Before S, the same value is given as both the minimum and maximum for
                        // width and height, each truncated to an Int.
                        @Suppress("DEPRECATION")
                        view.updateAppWidgetSize(Bundle.EMPTY,
                            contentWidth.toInt(), height.value.toInt(),
                            contentWidth.toInt(), height.value.toInt())
                    }
                }
            },
        )
    }
}

/** A hosted-widget tile's menu: cycle its height in rows, plus the provider's own
 *  configure screen when it has one. */
@Composable
fun appWidgetMenuItems(tile: AppWidgetTile, app: App, activity: Activity?): List<MenuItem> {
    val items = mutableListOf<MenuItem>()
    // Not remembered, so the lookup repeats on each recomposition. When info is null, only the
    // height item is returned.
    val info = app.widgetManager.getAppWidgetInfo(tile.appWidgetId)
    // An explicit row count wins. Otherwise rows are derived from the page geometry, and 1 is used
    // when there is no page.
    val current = if (tile.rows > 0) tile.rows
        else app.page?.let { rowsFor(tile.cellCount() * it.cellPx, it.rowPx, it.gapPx) } ?: 1
    // Cycles 1→2→3→4→1. Any value of 4 or above wraps to 1.
    val next = if (current >= 4) 1 else current + 1
    items += MenuItem(
        stringResource(R.string.menu_height, "$current"),
        "→ $next",
    ) { app.store.replaceTile(tile.copy(rows = next)) }
    // Offer the provider's configure screen only when it has one and, from P on,
    // declares itself reconfigurable.
    if (info?.configure != null && activity is MainActivity &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
            (info.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE) != 0)) {
        // Only shown when activity is a MainActivity, so the smart-cast call below is valid. The
        // completion callback is empty.
        items += MenuItem(stringResource(R.string.menu_configure)) {
            activity.configureWidget(tile.appWidgetId) {}
        }
    }
    // The height item is always first, followed by configure when offered.
    return items
}

/**
 * Holds the hosted widget and reports a press held for the long-press timeout anywhere on it,
 * which the widget's own views would otherwise take. The widget is then sent a cancel and sees
 * nothing more of that gesture.
 */
private class LongPressHost(context: Context, private val onLongPress: () -> Unit) : FrameLayout(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var fired = false
    private val longPress = Runnable {
        fired = true
        onLongPress()
        val now = android.os.SystemClock.uptimeMillis()
        super.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                fired = false; downX = ev.x; downY = ev.y
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE ->
                if (Math.hypot((ev.x - downX).toDouble(), (ev.y - downY).toDouble()) > slop) removeCallbacks(longPress)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> removeCallbacks(longPress)
        }
        // Returning true keeps the whole gesture coming here, so its end can cancel the timer.
        if (!fired) super.dispatchTouchEvent(ev)
        return true
    }
}
