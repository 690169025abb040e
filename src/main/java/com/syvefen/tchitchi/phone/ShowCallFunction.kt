/*
 * Adapts show to a (LoggedCall) -> Unit, binding the context and the shown state that show
 * receives.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.compose.runtime.MutableState

/** Shows the given logged call. */
internal class ShowCallFunction(
    private val context: Context,
    private val shown: MutableState<Shown?>,
) : (LoggedCall) -> Unit {
    override fun invoke(call: LoggedCall) {
        show(context, shown, call)
    }
}
