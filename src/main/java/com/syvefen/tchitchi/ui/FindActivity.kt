/*
 * Finds the Activity behind a Context by unwrapping ContextWrappers; null when there is none.
 */
package com.syvefen.tchitchi.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
