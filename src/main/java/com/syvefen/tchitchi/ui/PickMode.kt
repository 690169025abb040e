/*
 * Tells the picker whether to hand back one app, several apps, or act as the app drawer.
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.data.AppRef

/** What the picker was opened to produce. */
sealed class PickMode {
    data class Single(val onPicked: (AppRef) -> Unit) : PickMode()
    data class Multi(val preselected: List<AppRef> = emptyList(), val onPicked: (List<AppRef>) -> Unit) : PickMode()
    data object Drawer : PickMode()
}
