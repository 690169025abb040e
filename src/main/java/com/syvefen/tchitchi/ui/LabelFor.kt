/*
 * The label an app is shown under: the user's rename, else the installed app's own label, else
 * its package name when it is not installed (any more).
 */
package com.syvefen.tchitchi.ui

import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppRef
import com.syvefen.tchitchi.data.HomeState

fun labelFor(home: HomeState, app: App, ref: AppRef): String =
    home.renames[ref.key] ?: app.apps.entry(ref)?.label ?: ref.packageName
