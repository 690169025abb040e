package com.syvefen.tchitchi.phone

import android.content.Context

/**
 * Erases a call-log entry. A hidden call is removed by its id; otherwise
 * the logged calls of its number are erased.
 */
suspend fun eraseCall(hidden: Boolean, context: Context, call: LoggedCall): Boolean =
    if (hidden) CallLogRepo.erase(context, call.id)
    else CallLogRepo.eraseNumbers(context, listOf(call.number))
