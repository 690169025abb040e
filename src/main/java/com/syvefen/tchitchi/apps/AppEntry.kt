/*
 * One launchable app as the drawer and the pickers list it: its reference, its own label and
 * whether it ships with the system (which cannot be uninstalled).
 */
package com.syvefen.tchitchi.apps

import com.syvefen.tchitchi.data.AppRef

data class AppEntry(val ref: AppRef, val label: String, val isSystem: Boolean)
