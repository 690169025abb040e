/*
 * Wires one lazy-list row: the call at index i is drawn by RecentCallRow inside SlideToErase,
 * whose erase action shares the launcher, scope, erased list and pending-call state with every
 * row.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvefen.tchitchi.ui.ReaderTypography
import kotlinx.coroutines.CoroutineScope

/**
 * One row of the recent-call LazyColumn body; sliding it away erases the call.
 */
@Composable
fun LazyItemScope.RecentCallItem(
    items: List<LoggedCall>, i: Int, context: Context, calls: State<List<LoggedCall>>,
    scope: CoroutineScope, askErase: ManagedActivityResultLauncher<String, Boolean>,
    erased: SnapshotStateList<Long>, toErase: MutableState<LoggedCall?>,
    onShow: (LoggedCall) -> Unit, typo: ReaderTypography
) {
    // Both the action and the row read items[i], so i must be a valid index.
    SlideToErase(EraseCallAction(context, items[i], askErase, erased, scope, calls, toErase)) { RecentCallRow(items[i], onShow, context, typo) }
}
