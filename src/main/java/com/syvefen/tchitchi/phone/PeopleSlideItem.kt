/*
 * Draws one row of the people list by looking up the person at an index, building an erase action
 * for that person from the shared erase state, and wrapping PeopleSlideContent in SlideToErase
 * with that action.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Item content for the people list. */
internal class PeopleSlideItem(
    private val items: List<Person>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val askErase: ManagedActivityResultLauncher<String, Boolean>,
    private val erased: SnapshotStateList<Long>,
    private val erasures: MutableIntState,
    private val toErase: MutableState<LoggedCall?>,
    private val onShow: (LoggedCall) -> Unit,
) {
    /** Draws the person at `index` as a slide-to-erase row. */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // A negative or too large index throws, so callers must pass an index that lies within
        // items.
        val person = items[index]
        val erase =
            remember(context, scope, person, askErase) {
                PeopleEraseAction(
                    context,
                    person,
                    askErase,
                    erased,
                    scope,
                    erasures,
                    toErase,
                )
            }
        SlideToErase(erase) {
            PeopleSlideContent(person, onShow)
        }
    }
}
