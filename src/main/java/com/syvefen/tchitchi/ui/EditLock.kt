/*
 * Gates actions behind edit mode. Outside edit mode, request parks the action and raises asking.
 * granted enters edit mode and runs the parked action. cancel drops it, and lock also leaves edit
 * mode.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditLock {
    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing
    var asking by mutableStateOf(false)
        private set
    /**
     * Holds only one action, so a second request before granted or cancel replaces the first.
     */
    private var pending: (() -> Unit)? = null

    fun request(action: () -> Unit) {
        if (_editing.value) { action(); return }
        pending = action
        asking = true
    }

    fun granted() {
        _editing.value = true
        asking = false
        // The action is cleared before it runs, so if it calls request again, that call runs at
        // once because editing is already true.
        val action = pending
        pending = null
        action?.invoke()
    }

    fun cancel() { asking = false; pending = null }
    fun lock() { _editing.value = false; cancel() }

    /** Edit mode: Android's long-press timeout; otherwise HOLD_MS. */
    fun holdMs(): Long =
        if (_editing.value) android.view.ViewConfiguration.getLongPressTimeout().toLong() else HOLD_MS

    companion object {
        /** Hold duration used outside edit mode. */
        const val HOLD_MS = 8_000L
    }
}

/*
 * Compose pieces for a board's edit lock. LockedHold wraps content and, while lock.editing is
 * false, replaces the ambient ViewConfiguration so a press must be held 8 seconds to count as a
 * long press. ConfirmChain is a full-screen chain of YES/NO steps that keeps its own step index;
 * only YES on the last step calls onYes, and NO or Back calls onNo at any step. BigButton and
 * EditBanner are plain tap targets built from noRippleClickable and T.
 */
/** Pause on every confirm step before YES accepts a tap. */
private const val STEP_PAUSE_MS = 700L

/**
 * While the board is locked (!editing), long-press is held off by raising the long-press
 * timeout to 8 seconds.
 */
@Composable
fun LockedHold(lock: EditLock, content: @Composable () -> Unit) {
    // collectAsState() with no initial value is the StateFlow overload, so it starts from the
    // flow's current value and recomposes on each change.
    val editing by lock.editing.collectAsState()
    val base = LocalViewConfiguration.current
    // Keyed on both base and editing, so the wrapper is rebuilt when either changes; while
    // editing, the base configuration passes through untouched.
    val config = remember(base, editing) {
        if (editing) base
        else object : ViewConfiguration by base {
            override val longPressTimeoutMillis: Long = EditLock.HOLD_MS
        }
    }
    // The override reaches only content, not the rest of the screen.
    CompositionLocalProvider(LocalViewConfiguration provides config, content = content)
}

/**
 * Full-screen YES/NO step chain. Covers the screen with an opaque panel and swallows stray
 * taps. Step labels come from the string resource defaults (or an explicit override);
 * typography, colours and accent come from the ambient theme.
 *
 * YES becomes tappable [STEP_PAUSE_MS] after each step appears. BACK cancels.
 */
@Composable
fun ConfirmChain(
    onYes: () -> Unit,
    onNo: () -> Unit,
    steps: List<String>? = null,
    topBreathingLines: Int = 4,   // height of the step text box, in tile line-heights
) {
    val c = LocalColors.current
    val p = LocalPalette.current
    val typo = LocalTypo.current
    // Index into labels; starts at 0 and only YES moves it forward.
    var step by remember { mutableIntStateOf(0) }
    // With steps null there are three default steps; a caller's list sets both the step count and
    // the indicator row.
    val labels = steps ?: listOf(
        stringResource(R.string.edit_confirm_1),
        stringResource(R.string.edit_confirm_2),
        stringResource(R.string.edit_confirm_3),
    )

    // Back goes straight to onNo from any step, with no pause.
    BackHandler(onBack = onNo)   // system Back cancels
    Box(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .noRippleClickable { }                                      // eat taps so the board can't leak through
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
        contentAlignment = Alignment.TopStart,
    ) {
        // Changing step discards this group, so ready is remembered afresh as false and
        // LaunchedEffect(Unit) relaunches, giving every step its own STEP_PAUSE_MS wait.
        key(step) {
            // YES stays disabled until the pause elapses; restarts on every step
            var ready by remember { mutableStateOf(false) }
            LaunchedEffect(Unit) { delay(STEP_PAUSE_MS); ready = true }

            // Line height of the step text: its font size (tile × 1.1) times its 1.2 line height.
            // For example, tile 20.sp gives 22 × 1.2 = 26.4, and with topBreathingLines 4 the box
            // is 105.6 dp tall at font scale 1.
            val tileLH = with(LocalDensity.current) { (typo.tile * 1.1f * 1.2f).toDp() }
            val breathing = tileLH * topBreathingLines
            Column(
                Modifier.align(Alignment.TopStart).fillMaxWidth().padding(horizontal = 24.dp).padding(top = 96.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // Step indicator: a row of squares, accent up to the current step, rule colour after.
                if (labels.size > 1) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Squares up to and including step are filled. With three labels at step
                        // 1, the first two are accent and the third is rule colour.
                        labels.indices.forEach { i ->
                            Box(
                                Modifier.width(28.dp).height(28.dp).background(if (i <= step) p.accent else c.rule),
                            )
                        }
                    }
                }
                // fixed-height box for the step text
                Box(Modifier.fillMaxWidth().height(breathing)) {
                    T(
                        text = labels[step],
                        fontSize = typo.tile * 1.1f,
                        textAlign = TextAlign.Start,
                        lineHeightScale = 1.2f,
                    )
                }
                // The same gap is used between the two buttons; each takes weight 1f, so they
                // split the remaining width equally.
                val gap = 12.dp
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    BigButton(
                        stringResource(R.string.no),
                        bg = c.fg.copy(alpha = 0.18f),
                        fg = c.fg,
                        modifier = Modifier.weight(1f),
                        enabled = true,
                        onClick = onNo,
                    )
                    // Both the faded alpha and enabled follow ready, so YES looks and acts
                    // inactive during the pause.
                    BigButton(
                        stringResource(R.string.yes),
                        bg = p.accent,
                        fg = onColor(p.accent),
                        modifier = Modifier.weight(1f).alpha(if (ready) 1f else 0.35f),
                        enabled = ready,
                    ) {
                        // With three labels, lastIndex is 2. Taps at steps 0 and 1 advance, and
                        // the tap at step 2 calls onYes, so step never passes lastIndex.
                        if (step < labels.lastIndex) step++ else onYes()
                    }
                }
            }
        }
    }
}

/** A tall confirm button with a centred one-line label. */
@Composable
fun BigButton(label: String, bg: Color, fg: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Height is fixed at 88 dp and width comes from the caller's modifier. When enabled is false,
    // the same value goes to noRippleClickable.
    Box(
        modifier
            .height(88.dp)
            .background(bg)                 // no borders, no rounding, no animation
            .noRippleClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the label on a single line inside the fixed height.
        T(label, color = fg, textAlign = TextAlign.Center, maxLines = 1)
    }
}

/** Edit-mode banner with Add and Done actions. */
@Composable
fun EditBanner(onAdd: () -> Unit, onDone: () -> Unit) {
    val p = LocalPalette.current
    // This colour is used for the banner text, the Add label and the Done box's fill. Done draws
    // accent text on it, so it shows inverted.
    val onAccent = onColor(p.accent)
    val typo = LocalTypo.current
    Row(
        Modifier.fillMaxWidth().background(p.accent).padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // takes the width left by the two actions, left-aligned
        T(
            stringResource(R.string.edit_banner),
            modifier = Modifier.weight(1f),
            fontSize = typo.small,
            color = onAccent,
            textAlign = TextAlign.Start,
            maxLines = 2,
        )
        // Padding is applied after the click modifier, so the padded area is part of the tap
        // target.
        Box(
            Modifier
                .noRippleClickable(onClick = onAdd)
                .padding(horizontal = 14.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(stringResource(R.string.edit_add), fontSize = typo.title, color = onAccent, maxLines = 1)
        }
        // The background comes before noRippleClickable, so the filled box and the tap area share
        // the padded size.
        Box(
            Modifier
                .background(onAccent)
                .noRippleClickable(onClick = onDone)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(stringResource(R.string.edit_done), fontSize = typo.title, color = p.accent, maxLines = 1)
        }
    }
    // This sits outside the Row, so the 8 dp gap is placed by whatever layout calls EditBanner.
    Spacer(Modifier.height(8.dp))
}
