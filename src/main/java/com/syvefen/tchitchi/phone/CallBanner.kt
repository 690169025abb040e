/*
 * Shows a single, app-wide overlay window during a call, keeps its name and timer current, and
 * lets the user tap, drag or close it. show creates the window once and stores the root view, its
 * LayoutParams, the title and the chronometer in the object's fields; later calls only refresh the
 * text and timer. hide clears those fields together, and gone also forgets the per-call dismissal.
 * The drag handler changes the same LayoutParams object that was passed to addView, pushes it with
 * updateViewLayout, and saves the final y, which show reads back the next time it creates the
 * window.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat

import com.syvefen.tchitchi.R

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * "In Call" overlay banner: a green strip with the contact's name and the call duration counting
 * up, shown over whatever is on screen during a call.
 *
 * Tap it to return to the call; drag it up/down to move it (the position is remembered); the ×
 * hides it for this call.
 *
 * The overlay is a [WindowManager] window with TYPE_APPLICATION_OVERLAY, so it draws over other
 * apps, not just over our own UI. Needs the "Display over other apps" permission ([allowed]);
 * [show] does nothing without it. A non-positive [connectedAt] means the call hasn't connected
 * (yet): the timer is hidden.
 */
object CallBanner {

    /** Whether the overlay window may be drawn on top of other apps. */
    fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Preferences file and key for the banner's last dragged y offset in pixels. It is written
     * when a drag is released and read only when a new window is created.
     */
    private const val PREFS = "banner"
    private const val KEY_Y = "y"

    /**
     * A non-null view is the only sign that the window is attached: show uses it to choose between
     * creating and refreshing, and hide uses it to decide whether there is anything to remove.
     */
    private var view: View? = null
    private var params: WindowManager.LayoutParams? = null
    private var chrono: Chronometer? = null
    private var title: TextView? = null

    /**
     * The connectedAt of the call the user closed this banner for. Cleared by [gone].
     */
    private var dismissedFor: Long? = null

    /** The connectedAt of the call the banner shows now, kept current by every [show]. */
    private var shownFor = 0L

    /**
     * Shows, or just updates, the overlay for the current call. If the overlay is already up it
     * only refreshes the name and timer. If the user closed the banner for this call, it is
     * hidden instead. Starts the chronometer at [connectedAt]'s age when it's positive;
     * otherwise hides the timer.
     */
    fun show(context: Context, who: String, connectedAt: Long) {
        if (!allowed(context)) return
        // The match is exact. If the user closes the banner while connectedAt is 0, a later show
        // with a positive connectedAt no longer matches, so the banner appears again.
        if (dismissedFor == connectedAt) {
            hide()
            return
        }
        // The views, window and preferences all come from the application context, so hide can
        // later reach the same WindowManager through banner.context.
        val app = context.applicationContext
        val wm = app.getSystemService(WindowManager::class.java) ?: return
        val text = app.getString(R.string.banner_in_call, who)

        if (view == null) {
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // Last position the user dragged the banner to.
                y = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_Y, 0)
            }
            // build also assigns the title and chrono fields as a side effect, and the refresh
            // block below relies on them.
            val banner = build(app, wm, lp)
            // If the window can't be added, the banner just doesn't show.
            val added = runCatching { wm.addView(banner, lp) }
            // On failure view stays null, so the next show tries to create the window again.
            if (added.isFailure) return
            view = banner
            params = lp
            // Clamp once laid out: a y restored from prefs may lie below the current screen.
            banner.post { clampInto(app, wm, banner, lp) }
        }

        // This runs on both the first show and every refresh, so a changed name or connect time
        // always reaches the views and the close button.
        shownFor = connectedAt
        title?.text = text
        chrono?.let {
            if (connectedAt > 0) {
                it.visibility = View.VISIBLE
                // base is an elapsedRealtime anchor; place it connectedAt's age in the past.
                it.base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - connectedAt)
                it.start()
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /** Removes the overlay; [dismissedFor] is kept. */
    fun hide() {
        // With nothing shown it returns at once, so a second call does nothing.
        val banner = view ?: return
        view = null
        params = null
        // Stops the chronometer's ticking before its reference is dropped.
        chrono?.stop()
        chrono = null
        title = null
        // Failures to remove the window are ignored.
        runCatching { banner.context.getSystemService(WindowManager::class.java)?.removeView(banner) }
    }

    /** The call ended: removes the overlay and forgets the dismissal. */
    fun gone() {
        hide()
        // After this, the next show displays the banner for any call.
        dismissedFor = null
    }

    /** Height of the screen: window metrics bounds on API 30+, display metrics below. */
    private fun screenHeight(app: Context, wm: WindowManager): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            wm.currentWindowMetrics.bounds.height()
        } else {
            app.resources.displayMetrics.heightPixels
        }

    /** Clamps the overlay back inside the screen, by measured [v] height. */
    private fun clampInto(app: Context, wm: WindowManager, v: View, p: WindowManager.LayoutParams) {
        // If the screen is 2400 px and the banner 300 px, maxY is 2100, and a saved y of 2300
        // becomes 2100. A banner taller than the screen gives maxY 0, which pins it to the top.
        val maxY = (screenHeight(app, wm) - v.height).coerceAtLeast(0)
        val clamped = p.y.coerceIn(0, maxY)
        if (clamped != p.y) {
            p.y = clamped
            // The layout is only pushed when y actually changed.
            runCatching { wm.updateViewLayout(v, p) }
        }
    }

    /**
     * Builds the view tree and wires up tap, close and drag. p is the same LayoutParams object
     * that show later passes to addView, so the touch handler's changes to p.y move the real
     * window. The close button reads [shownFor].
     */
    private fun build(app: Context, wm: WindowManager, p: WindowManager.LayoutParams): View {
        val density = app.resources.displayMetrics.density
        // Converts dp to pixels and truncates: with a density of 2.75, px(20) is 55.
        fun px(v: Int) = (v * density).toInt()
        // If a font fails to load it becomes null, and buildText then sets a null typeface, so the
        // system default is used.
        val light = runCatching { ResourcesCompat.getFont(app, R.font.selawik_semilight) }.getOrNull()
        val bold = runCatching { ResourcesCompat.getFont(app, R.font.selawik_semibold) }.getOrNull()

        return LinearLayout(app).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(callGreen.toArgb())
            setPadding(px(20), px(18), px(8), px(18))
            isClickable = true // eat taps, so they don't fall through to the app underneath
            setOnClickListener { Calls.openScreen(app) }

            addView(LinearLayout(app).apply {
                orientation = LinearLayout.VERTICAL
                addView(buildText(app, 28f, light, 2).also { title = it })
                chrono = Chronometer(app).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
                    typeface = bold
                    includeFontPadding = false
                    setPadding(0, px(4), 0, 0)
                }.also { addView(it) }
                addView(buildText(app, 20f, light, 1).apply {
                    setText(R.string.band_return)
                    alpha = 0.92f
                    setPadding(0, px(8), 0, 0)
                })
                addView(buildText(app, 16f, light, 2).apply {
                    setText(R.string.banner_move)
                    alpha = 0.8f
                    setPadding(0, px(6), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            addView(
                buildText(app, 40f, light, 1).apply {
                    text = "×" // multiplication sign, not letter x
                    contentDescription = app.getString(R.string.banner_close)
                    gravity = Gravity.CENTER
                    minWidth = px(56)
                    minHeight = px(56) // generous hit target
                    isClickable = true
                    setOnClickListener {
                        // Records this call so later show calls with the same connectedAt hide the
                        // banner instead of showing it again.
                        dismissedFor = shownFor
                        hide()
                    }
                },
                // Pin × to the top of the banner.
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { gravity = Gravity.TOP },
            )

            // Movement smaller than this still counts as a tap.
            val touchSlop = ViewConfiguration.get(app).scaledTouchSlop
            // State for one gesture, shared across its events and reset on each ACTION_DOWN.
            var downRawY = 0f
            var downWindowY = 0
            var dragging = false
            setOnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downRawY = event.rawY
                        // The window's y at touch-down; each move is applied relative to it, so
                        // drift does not build up.
                        downWindowY = p.y
                        dragging = false
                        true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val dy = event.rawY - downRawY
                        // Once past the slop, the gesture stays a drag until the next down. With a
                        // slop of 24, dy = 10 leaves the banner in place, while dy = 30 moves it
                        // to the start y plus 30.
                        if (!dragging && abs(dy) > touchSlop) dragging = true
                        if (dragging) {
                            val maxY = (screenHeight(app, wm) - v.height).coerceAtLeast(0)
                            // Rounds the finger's offset and clamps it to the screen in the same
                            // way clampInto does.
                            p.y = (downWindowY + dy).roundToInt().coerceIn(0, maxY)
                            runCatching { wm.updateViewLayout(v, p) }
                        }
                        true
                    }

                    MotionEvent.ACTION_UP -> {
                        if (dragging) {
                            // The position is saved only on release, not on every move.
                            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putInt(KEY_Y, p.y).apply()
                        } else {
                            // Because this listener consumes every event, the view's own click
                            // handling never runs, so a tap has to trigger the click listener
                            // here.
                            v.performClick() // accessibility + the click listener above
                        }
                        true
                    }

                    // A cancelled drag keeps its current window position, but that position is not
                    // saved.
                    MotionEvent.ACTION_CANCEL -> true

                    else -> false
                }
            }
        }
    }

    /**
     * Shared styling for the banner's white texts: size in sp, optional typeface, line limit and
     * no extra font padding.
     */
    private fun buildText(context: Context, sizeSp: Float, typeface: Typeface?, maxLines: Int): TextView =
        TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            this.typeface = typeface
            this.maxLines = maxLines
            includeFontPadding = false
        }
}
