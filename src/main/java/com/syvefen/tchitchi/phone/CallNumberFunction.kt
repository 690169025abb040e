/*
 * Wraps call as a (String) -> Unit, so a number can be dialed through a plain function value that
 * carries the context, permission launcher and askedToCall flag that call needs.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Begins a call to `number`. */
internal class CallNumberFunction(
    private val context: Context,
    private val askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val askedToCall: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(number: String) {
        call(context, askPermissions, askedToCall, number)
    }
}
