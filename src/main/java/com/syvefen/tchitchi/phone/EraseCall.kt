package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Erases a call-log entry. A hidden call is removed by its id; otherwise
 * the logged calls of its number are erased.
 */
suspend fun eraseCall(hidden: Boolean, context: Context, call: LoggedCall): Boolean =
    if (hidden) CallLogRepo.erase(context, call.id)
    else CallLogRepo.eraseNumbers(context, listOf(call.number))

/**
 * Erases [call] in the background, and hides its rows in [erased] at once: the call alone when its
 * number is hidden, else every listed call with its number, as [eraseCall] takes them all.
 */
fun eraseRecentCall(
    erased: SnapshotStateList<Long>, scope: CoroutineScope, calls: State<List<LoggedCall>>,
    context: Context, call: LoggedCall,
) {
    val hidden = call.number.isBlank()
    erased += if (hidden) listOf(call.id)
    else CallLogRepo.callsOf(calls.value.map { it.id to it.number }, listOf(call.number))
    scope.launch { withContext(Dispatchers.IO) { eraseCall(hidden, context, call) } }
}
