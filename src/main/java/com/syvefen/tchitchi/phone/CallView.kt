/*
 * Pairs a telecom Call with its state, number, name, photo and account handles in one value;
 * listed and place may be omitted.
 */
package com.syvefen.tchitchi.phone

import android.telecom.Call
import android.telecom.PhoneAccountHandle

data class CallView(
    val call: Call,
    val state: Int,
    val number: String,
    val name: String,
    val photo: String,
    val listed: Boolean = false,
    val place: String = "",
    val hidden: Boolean,
    val connectedAt: Long,
    val busy: Boolean,
    val accounts: List<PhoneAccountHandle>,
)
