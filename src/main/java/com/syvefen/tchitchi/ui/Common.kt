/*
 * Shared Compose building blocks for the launcher screens: cell-grid sizing, text primitives,
 * rows, a title bar, a bottom menu, a centred text prompt and a launcher-shortcuts menu. Theme
 * values come from composition locals (LocalTypo, LocalColors, LocalPalette, LocalHaptics,
 * LocalTileHeight), so every piece follows whatever theme is in scope. Sizes derive from one base
 * unit, cellHeight, and tileCells states each tile's height in that unit. Larger pieces are built
 * from smaller ones: ShortcutsMenu builds MenuItems and hands them to TextMenu, which renders them
 * as TextRows. TextPrompt combines ReaderTextField with two TextRows.
 */
package com.syvefen.tchitchi.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.AppTile
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.BookTile
import com.syvefen.tchitchi.data.CalendarTile
import com.syvefen.tchitchi.data.CategoryTile
import com.syvefen.tchitchi.data.ClockTile
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.data.FoodTile
import com.syvefen.tchitchi.data.ListenTile
import com.syvefen.tchitchi.data.MessagesTile
import com.syvefen.tchitchi.data.MindfulTile
import com.syvefen.tchitchi.data.NotesTile
import com.syvefen.tchitchi.data.PhoneTile
import com.syvefen.tchitchi.data.RecentTile
import com.syvefen.tchitchi.data.RecorderTile
import com.syvefen.tchitchi.data.TasksTile
import com.syvefen.tchitchi.data.Tile
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.data.WordTile

/**
 * Two cells, the same span that tileCells gives app, phone, contact and category tiles.
 */
const val TEXT_ROW_CELLS = 2

/** Vertical row padding; the cell height derives from this plus the tile font size. */
val rowPadV = 20.dp

/**
 * Base unit of the cell grid: half the height of a [tile]-sized line plus [rowPadV].
 */
@Composable
fun cellHeight(): Dp {
    // The 1.25 factor matches T's default lineHeightScale, so one line of tile-sized text fits the
    // line this unit is based on.
    val t = LocalTypo.current
    val density = LocalDensity.current
    // Example: a tile size of 16sp at font scale 1 gives 20dp of line, half of which is 10dp, plus
    // 20dp of padding, so one cell is 30dp. A two-line widget is then 90dp and a tall widget is
    // 120dp.
    return with(density) { (t.tile * 1.25f).toDp() } / 2 + rowPadV
}

/** Height of a two-line widget: [LocalTileHeight] if set, else three cells - see [cellHeight]. */
@Composable
fun widgetTwoLineHeight(): Dp = LocalTileHeight.current ?: cellHeight() * 3

/** Height of a tall widget: [LocalTileHeight] if set, else four cells - see [cellHeight]. */
@Composable
fun widgetTallHeight(): Dp = LocalTileHeight.current ?: cellHeight() * 4

/**
 * How many cell-grid cells a [tile] spans, in [cellHeight] units of height.
 */
fun tileCells(tile: Tile): Int = when (tile) {
    is WordTile, is CalendarTile, is TasksTile, is BookTile,
    is NotesTile, is MindfulTile, is FoodTile, is RecorderTile, is ListenTile -> 3

    is MessagesTile, is RecentTile -> 8

    is ClockTile, is WeatherTile -> 4

    is AppTile, is PhoneTile, is ContactTile, is CategoryTile -> 2

    is AppWidgetTile -> tile.cellCount()
}

/**
 * Text rendered with the book page's typography; text beyond [maxLines] is ellipsized.
 */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = LocalTypo.current.tile,
    color: Color = LocalColors.current.fg,
    textAlign: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = Int.MAX_VALUE,
    lineHeightScale: Float = 1.25f,
    fontWeight: FontWeight = LocalTypo.current.weight,
) {
    // Only the font family is always taken from the theme; size, colour, alignment and weight
    // default to the theme but callers can override them.
    val typo = LocalTypo.current
    // Overflow is always ellipsized. With the default maxLines of Int.MAX_VALUE the text wraps
    // freely, and ellipsizing only starts once a caller sets a limit.
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            fontFamily = typo.family,
            fontWeight = fontWeight,
            fontSize = fontSize,
            color = color,
            textAlign = textAlign,
            // Line pitch scales with the font size.
            lineHeight = fontSize * lineHeightScale,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Text in the theme's family with every style value given, [letterSpacing] in sp.
 */
@Composable
fun StyledText(
    text: String,
    modifier: Modifier,
    color: Color,
    fontSize: TextUnit,
    maxLines: Int,
    textAlign: TextAlign,
    letterSpacing: Float,
    fontWeight: FontWeight,
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            fontFamily = LocalTypo.current.family,
            fontWeight = fontWeight,
            fontSize = fontSize,
            color = color,
            textAlign = textAlign,
            letterSpacing = letterSpacing.sp,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Secondary text: the theme's small size in the dim colour, capped at two lines by default.
 */
@Composable
fun Small(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalColors.current.dim,
    maxLines: Int = 2,
    textAlign: TextAlign = LocalTypo.current.textAlign,
) {
    // Passes its arguments to T by name, so the argument order of T and Small can differ safely.
    T(text, fontSize = LocalTypo.current.small, color = color, modifier = modifier, maxLines = maxLines, textAlign = textAlign)
}

/** A 1dp full-width rule. */
@Composable
fun Rule(modifier: Modifier = Modifier, color: Color = LocalColors.current.rule) {
    // drawRect with no size fills the whole canvas, so the rule is exactly 1dp tall and as wide as
    // its parent allows.
    Canvas(
        modifier
            .fillMaxWidth()
            .height(1.dp),
    ) { drawRect(color) }
}

/** Tap-only, with no ripple indication. */
fun Modifier.noRippleClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = this.then(
    Modifier.clickable(
        interactionSource = MutableInteractionSource(),
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
)

/** A widget tile's whole-box target: tap and long press, with no ripple indication. */
@Composable
fun Modifier.tileTap(onLongPress: () -> Unit, onClick: () -> Unit): Modifier =
    combinedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onLongClick = onLongPress,
        onClick = onClick,
    )

/**
 * A left-aligned text row. The whole row is the hit target. [selected] inverts the row.
 */
@Composable
fun TextRow(
    title: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    desc: String? = null,
    style: TextUnit = LocalTypo.current.tile,
    maxLines: Int = 1,
    descMaxLines: Int = 1,
    onClick: (() -> Unit)? = null,
) {
    // Selection swaps foreground and background; secondary text becomes the background colour at
    // 60% alpha, so it stays readable on the inverted fill.
    val colors = LocalColors.current
    val bg = if (selected) colors.fg else Color.Transparent
    val fg = if (selected) colors.bg else colors.fg
    val dim = if (selected) colors.bg.copy(alpha = 0.6f) else colors.dim
    // The click modifier comes before the padding, so the padded area is part of the hit target.
    // Vertical padding is 0.7 × 20dp = 14dp.
    Column(
        modifier
            .fillMaxWidth()
            .background(bg)
            .then(if (onClick != null) Modifier.noRippleClickable(onClick = onClick) else Modifier)
            .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f),
    ) {
        // The primary line defaults to one line; longer text is ellipsized by T.
        T(title, fontSize = style, color = fg, maxLines = maxLines)
        // The secondary line is drawn only when desc is non-null.
        desc?.let { Small(it, color = dim, maxLines = descMaxLines) }
    }
}

/**
 * A screen's title row below the status bar. [onBack] adds a back arrow and makes the title
 * tappable. [actionLabel] shows an accent-filled button at the right that runs [onAction];
 * leaving it null leaves the trailing region out.
 */
@Composable
fun ScreenTitle(title: String, onBack: (() -> Unit)?, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    // The outer row pads below the status bar, so the title never sits under system icons.
    val colors = LocalColors.current
    val typo = LocalTypo.current
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = rowPadH, end = rowPadH, top = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title block absorbs the remaining width so a trailing action can pin to the right
        // edge; back-or-title stays tappable as a unit when [onBack] is set.
        Row(
            Modifier
                .weight(1f)
                .then(if (onBack != null) Modifier.noRippleClickable(onClick = onBack) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow and the title share the clickable row, so tapping either one calls onBack.
            if (onBack != null) {
                T("←", fontSize = typo.title, color = colors.dim, textAlign = TextAlign.Start)
                // A zero-size spacer with 8dp of horizontal padding on each side leaves a 16dp gap
                // between the arrow and the title.
                Spacer(Modifier.height(0.dp).padding(horizontal = 8.dp))
            }
            // Titles are always lowercased and limited to one line, with a tighter 1.1 line pitch
            // than body text.
            T(
                title.lowercase(),
                fontSize = typo.header,
                color = colors.fg,
                textAlign = TextAlign.Start,
                maxLines = 1,
                lineHeightScale = 1.1f,
            )
        }
        // The action box is drawn whenever actionLabel is set, but it only responds to taps when
        // onAction is also non-null.
        if (actionLabel != null) {
            // The label colour comes from onColor applied to the accent, so it follows the accent
            // fill.
            val accent = LocalPalette.current.accent
            Box(
                Modifier
                    .background(accent)
                    .then(if (onAction != null) Modifier.noRippleClickable(onClick = onAction) else Modifier)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // End-aligned and one line; a long label is ellipsized rather than pushing the
                // title out.
                T(
                    actionLabel,
                    fontSize = typo.title,
                    color = onColor(accent),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Full-screen container that paints the theme background behind its content.
 */
@Composable
fun Page(content: @Composable () -> Unit) {
    // The content is placed in a Box, so it can align and stack its children freely.
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg)) { content() }
}

/**
 * The shared text menu anchored to the bottom of the screen; tap outside to dismiss.
 * Renders [items] as a tappable list; optional [footerItems] are rendered in a slightly
 * larger row below a [Rule] separator (e.g. the trailing "Open" action in an app menu).
 */
@Composable
fun TextMenu(
    title: String?,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    footerItems: List<MenuItem> = emptyList(),
) {
    // Back, a tap on the scrim and a tap on any item all end in onDismiss.
    val colors = LocalColors.current
    // Registered while the menu is in composition, so the system back gesture closes the menu
    // instead of reaching the screen below it.
    BackHandler(onBack = onDismiss)
    // The scrim is the background colour at 60% alpha. It stops at the status bar, so the menu
    // never slides under it.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onDismiss)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // The sheet's background is drawn before the navigation-bar padding, so the fill extends
        // behind the navigation bar while the rows sit above it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(colors.bg)
                .noRippleClickable(onClick = {}) // swallow taps so they don't dismiss the menu
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            // A full-strength foreground rule marks the top edge of the sheet.
            Rule(color = colors.fg)
            // A null title leaves the header out entirely rather than leaving an empty gap.
            if (title != null) {
                Small(
                    title,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(horizontal = rowPadH)
                        .padding(top = 14.dp, bottom = 2.dp),
                )
            }
            // Items and footer scroll together, so a long list cannot push the footer off the
            // screen.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each wrapped callback is remembered per item and dismiss callback, so rows get a
                // stable lambda across recompositions. Dismissal always runs before the item's
                // action.
                items.forEach { item ->
                    val runItem = remember(onDismiss, item) { { onDismiss(); item.action() } }
                    TextRow(item.label, desc = item.secondary, onClick = runItem)
                }
                // With an empty footer list, the separator rule is not drawn either.
                if (footerItems.isNotEmpty()) {
                    // The separator uses the default rule colour, lighter than the foreground edge
                    // rule above it.
                    Rule(modifier = Modifier.padding(vertical = 6.dp))
                    footerItems.forEach { item ->
                        val runItem = remember(onDismiss, item) { { onDismiss(); item.action() } }
                        // Footer rows use the larger title size but run through the same
                        // dismiss-then-action wrapper as ordinary items.
                        TextRow(
                            item.label,
                            desc = item.secondary,
                            onClick = runItem,
                            style = LocalTypo.current.title,
                        )
                    }
                }
            }
            // Keeps the last row from touching the navigation-bar inset.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * The shared text-input prompt: a text field + cancel/confirm centred on the screen.
 * Tap outside (scrim) to cancel.
 */
@Composable
fun TextPrompt(
    title: String,
    initial: String = "",
    confirmLabel: String = stringResource(R.string.action_ok),
    keyboardType: KeyboardType = KeyboardType.Text,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Cancel can come from back, a tap on the scrim or the cancel row; all three call onCancel.
    val colors = LocalColors.current
    // Seeded from initial only on first composition. Later changes to initial are ignored while
    // the prompt stays open.
    var value by remember { mutableStateOf(initial) }
    // Remembered so the same requester is attached to the field and used by the launch effect.
    val focus = remember { FocusRequester() }
    // While the prompt is shown, back cancels it rather than leaving the screen.
    BackHandler(onBack = onCancel)
    // Focus the field once the prompt opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // imePadding after the system-bar insets lifts the centred card above the on-screen keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onCancel)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding(),
    ) {
        // The empty click handler swallows taps on the card, so only taps on the scrim cancel.
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .background(colors.bg)
                .noRippleClickable(onClick = {}),
        ) {
            // The strong rule at the top and bottom frames the card against the scrim.
            Rule(color = colors.fg)
            // The prompt title uses the secondary style above the input field.
            Small(title, modifier = Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
            // The keyboard's Done key and the confirm row apply the same rule. Blank input is
            // ignored, and anything else is trimmed before onDone, so "  milk " is delivered as
            // "milk".
            ReaderTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rowPadH, vertical = 10.dp)
                    .focusRequester(focus),
                imeAction = ImeAction.Done,
                onImeAction = { if (value.isNotBlank()) onDone(value.trim()) },
                keyboardType = keyboardType,
            )
            // A default-colour rule separates the input field from the action buttons.
            Rule()
            // The two buttons split the width evenly through equal weights.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Cancel does not depend on the field's contents.
                Box(Modifier.weight(1f)) { TextRow(stringResource(R.string.action_cancel), onClick = onCancel) }
                // The confirm row is shown inverted only while there is non-blank input, which
                // signals that tapping it will do something.
                Box(Modifier.weight(1f)) {
                    // Tapping the confirm row with blank input does nothing and leaves the prompt
                    // open.
                    TextRow(
                        confirmLabel,
                        selected = value.isNotBlank(),
                        onClick = { if (value.isNotBlank()) onDone(value.trim()) },
                    )
                }
            }
            Rule(color = colors.fg)
        }
    }
}

/**
 * Single-line text input styled like the reader's body text, with a dim [placeholder]
 * while empty.
 */
@Composable
fun ReaderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    imeAction: ImeAction = ImeAction.Search,
    onImeAction: () -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The field uses the same family, weight and tile size as T, so typed text matches the
    // surrounding rows.
    val colors = LocalColors.current
    val typo = LocalTypo.current
    // The cursor brush is the foreground colour, so the caret follows the theme like the text
    // does.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(fontFamily = typo.family, fontWeight = typo.weight, fontSize = typo.tile, color = colors.fg),
        cursorBrush = SolidColor(colors.fg),
        keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = keyboardType),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        modifier = modifier,
        decorationBox = { inner ->
            Box {
                // The placeholder shows only while value is exactly empty; a single space hides
                // it. It is drawn first, so the field's caret overlays it.
                if (value.isEmpty()) T(placeholder, color = colors.dim, textAlign = TextAlign.Start)
                // inner is the actual editable text; leaving it out would hide the input.
                inner()
            }
        },
    )
}

/** Vertical spacer helper. */
@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

/**
 * Menu of [ref]'s launcher shortcuts, with an action to open the app below them.
 */
@Composable
fun ShortcutsMenu(app: App, ref: AppRef, title: String, onDismiss: () -> Unit) {
    // Shortcuts are fetched again only when ref changes, not on every recomposition.
    val shortcuts = remember(ref) { app.apps.shortcuts(ref) }
    // With no shortcuts, a single no-op item is shown. Tapping it still closes the menu, because
    // TextMenu dismisses before running any action.
    val items = if (shortcuts.isEmpty()) {
        listOf(MenuItem(stringResource(R.string.shortcuts_none), action = {}))
    } else {
        // The label falls back from the short label to the long label to the id, so every row has
        // text.
        shortcuts.map { info ->
            val label = (info.shortLabel ?: info.longLabel ?: info.id).toString()
            // The long label only adds something when it differs from the short one.
            val secondary = info.longLabel?.toString()?.takeIf { it != info.shortLabel?.toString() }
            // Each start callback is remembered per app and shortcut, giving TextMenu stable item
            // actions.
            MenuItem(label, secondary, remember(app, info) { { app.apps.startShortcut(info) } })
        }
    }
    // The open action always sits in the footer, whether or not the app has any shortcuts.
    TextMenu(
        title,
        items,
        onDismiss,
        listOf(MenuItem(stringResource(R.string.menu_open), action = remember(app, ref) { { app.apps.launch(ref) } })),
    )
}

/** A remembered callback that plays a long-press haptic when haptics are enabled. */
@Composable
fun rememberTick(): () -> Unit {
    // The haptic handle is read from the composition so the returned lambda can fire outside it,
    // for example from a click.
    val haptic = LocalHapticFeedback.current
    // Re-keying on this flag rebuilds the lambda when haptics are switched on or off.
    val enabled = LocalHaptics.current
    return remember(enabled) {
        {
            // When haptics are off, the callback does nothing, so callers can invoke it
            // unconditionally.
            if (enabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
}
