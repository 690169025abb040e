/*
 * Row action that hands its call's number to Calls.addToContacts; no blank check is made here.
 */
package com.syvefen.tchitchi.phone

import android.content.Context

/** Adds this call's number to the contacts. */
internal class AddContactAction(
    private val context: Context,
    private val call: LoggedCall,
) : () -> Unit {
    override fun invoke() {
        Calls.addToContacts(context, call.number)
    }
}
