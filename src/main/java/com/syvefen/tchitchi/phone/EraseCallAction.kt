/*
 * Chooses between erasing a logged call at once and deferring it behind a WRITE_CALL_LOG
 * permission request; the boolean result tells the caller which path ran.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Erases this call's log entry, or asks for WRITE_CALL_LOG first. */
internal class EraseCallAction(
    private val context: Context,
    private val call: LoggedCall,
    private val askErase: ManagedActivityResultLauncher<String, Boolean>,
    private val erased: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val calls: State<List<LoggedCall>>,
    private val toErase: MutableState<LoggedCall?>,
) : () -> Boolean {
    /** Returns whether the call was erased right away. */
    override fun invoke(): Boolean {
        // canErase is checked on every invoke, so a permission granted after this action was built
        // takes effect without rebuilding it.
        return if (CallLogRepo.canErase(context)) {
            eraseRecentCall(erased, scope, calls, context, call)
            true
        } else {
            // The call is stored before the launch so that whatever handles the permission result
            // can read which call was waiting to be erased.
            toErase.value = call
            askErase.launch(Manifest.permission.WRITE_CALL_LOG)
            false
        }
    }
}
