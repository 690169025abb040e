/*
 * Row action that forwards its call to onShow, skipping calls whose number is empty or only
 * whitespace.
 */
package com.syvefen.tchitchi.phone

/** Shows this call unless it carries no number. */
internal class ShowCallAction(
    private val call: LoggedCall,
    private val onShow: (LoggedCall) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (call.number.isNotBlank()) {
            onShow(call)
        }
    }
}
