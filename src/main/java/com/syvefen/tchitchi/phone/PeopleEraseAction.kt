/*
 * Row action of the people list: erases every logged call with the person's numbers, or asks for
 * WRITE_CALL_LOG first; the boolean result tells the caller which path ran.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Erases this person's calls from the log, or asks for WRITE_CALL_LOG first. */
internal class PeopleEraseAction(
    private val context: Context,
    private val person: Person,
    private val askErase: ManagedActivityResultLauncher<String, Boolean>,
    private val erased: SnapshotStateList<Long>,
    private val scope: CoroutineScope,
    private val erasures: MutableIntState,
    private val toErase: MutableState<LoggedCall?>,
) : () -> Boolean {
    /** Returns whether the calls were erased right away. */
    override fun invoke(): Boolean {
        if (!CallLogRepo.canErase(context)) {
            // No single call waits for the permission; the person is slid again once it is given.
            toErase.value = null
            askErase.launch(Manifest.permission.WRITE_CALL_LOG)
            return false
        }
        scope.launch {
            withContext(Dispatchers.IO) { CallLogRepo.eraseNumbers(context, person.numbers.map { it.second }) }
            // Counted once the rows are gone, so the lists read the log again.
            erasures.intValue++
        }
        return true
    }
}
