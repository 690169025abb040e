/*
 * Builds the app's top-level composition. Root reads nav.current on each recomposition and draws
 * the matching screen, passing nav and app down so a screen moves elsewhere by changing nav.
 * SystemBars keeps the system bar icons in step with the theme and shows or hides the status bar.
 * A lock prompt is layered over whatever screen is current while app.lock.asking holds.
 */
package com.syvefen.tchitchi

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.tchitchi.backup.RestoreScreen
import com.syvefen.tchitchi.phone.PhoneScreen
import com.syvefen.tchitchi.ui.AppsScreen
import com.syvefen.tchitchi.ui.ArrangeScreen
import com.syvefen.tchitchi.ui.CategoryEditScreen
import com.syvefen.tchitchi.ui.CategoryScreen
import com.syvefen.tchitchi.ui.ConfirmChain
import com.syvefen.tchitchi.ui.HiddenScreen
import com.syvefen.tchitchi.ui.HomeScreen
import com.syvefen.tchitchi.ui.HomeUi
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.Nav
import com.syvefen.tchitchi.ui.RecentsScreen
import com.syvefen.tchitchi.ui.Screen
import com.syvefen.tchitchi.ui.SettingsScreen
import com.syvefen.tchitchi.ui.ThemesScreen
import com.syvefen.tchitchi.ui.WidgetPickerScreen
import com.syvefen.tchitchi.widgets.AgendaScreen
import com.syvefen.tchitchi.widgets.CalendarSetupScreen
import com.syvefen.tchitchi.widgets.MindfulSetupScreen
import com.syvefen.tchitchi.widgets.TasksSetupScreen
import com.syvefen.tchitchi.widgets.WordScreen

@Composable
fun SystemBars(show: Boolean) {
    val view = LocalView.current
    val c = LocalColors.current
    // Keyed on show and c.isDark, so the bars are reconfigured only when either changes, not on
    // every recomposition.
    LaunchedEffect(show, c.isDark) {
        // If the view's context is not a ComponentActivity, there is no window to control, so the
        // effect does nothing.
        val w = (view.context as? ComponentActivity)?.window ?: return@LaunchedEffect
        val ctrl = WindowInsetsControllerCompat(w, view)
        // light icons on dark themes, dark icons on light ones
        ctrl.isAppearanceLightStatusBars = !c.isDark
        ctrl.isAppearanceLightNavigationBars = !c.isDark
        // With this behavior, a hidden status bar can be swiped into view for a moment and then
        // hides again.
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Only the status bar is shown or hidden; the navigation bar is never touched here.
        if (show) ctrl.show(WindowInsetsCompat.Type.statusBars())
        else ctrl.hide(WindowInsetsCompat.Type.statusBars())
    }
}

@Composable
private fun Root(nav: Nav, app: App) {
    // Remembered in Root rather than in HomeScreen, so home UI state outlives visits to other
    // screens while Root stays composed.
    val homeUi = remember { HomeUi() }
    when (val s = nav.current) {
        Screen.Home -> HomeScreen(nav, app, homeUi)
        is Screen.Apps -> AppsScreen(nav, app, s.mode)
        is Screen.Category -> CategoryScreen(nav, app, s.tileId)
        is Screen.CategoryEdit -> CategoryEditScreen(nav, app, s.tileId)
        Screen.Settings -> SettingsScreen(nav, app)
        Screen.Arrange -> ArrangeScreen(nav, app)
        Screen.Hidden -> HiddenScreen(nav, app)
        Screen.WidgetPicker -> WidgetPickerScreen(nav, app)
        is Screen.CalendarSetup -> CalendarSetupScreen(nav, app, s.tileId)
        is Screen.TasksSetup -> TasksSetupScreen(nav, app, s.tileId)
        is Screen.MindfulSetup -> MindfulSetupScreen(nav, app, s.tileId)
        Screen.Recents -> RecentsScreen(nav, app)
        Screen.Word -> WordScreen(nav, app)
        is Screen.Agenda -> AgendaScreen(nav, app, s.tileId)
        Screen.Restore -> RestoreScreen(nav, app)
        Screen.Themes -> ThemesScreen(nav, app)
        is Screen.Phone -> PhoneScreen(s.askRole, "", { nav.pop() }, standalone = true)
    }
    // lock prompt shown over the current screen
    if (app.lock.asking) {
        // Composed after the screen, so the prompt is drawn on top of it.
        ConfirmChain(
            onConfirmed = { app.lock.granted() },
            onCancel = { app.lock.cancel() },
        )
    }
}
