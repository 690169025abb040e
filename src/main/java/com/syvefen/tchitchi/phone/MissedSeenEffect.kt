/*
 * Suspending effect that passes its stored context to MissedNotice.seen each time it is invoked.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Marks missed calls as seen. */
internal class MissedSeenEffect(private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        MissedNotice.seen(context)
    }
}
