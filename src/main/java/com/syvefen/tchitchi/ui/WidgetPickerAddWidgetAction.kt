/*
 * Wraps adding one provider's app widget as a no-argument callable, so it can be handed over
 * wherever a () -> Unit is expected.
 */
package com.syvefen.tchitchi.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity

/**
 * Every value addAppWidget needs is captured at construction; pendingBind and bindLauncher belong
 * to the caller and are passed through unchanged.
 */
internal class WidgetPickerAddWidgetAction(
    private val row: ProviderRow,
    private val app: App,
    private val activity: MainActivity?,
    private val context: Context,
    private val cellDp: Float,
    private val nav: Nav,
    private val pendingBind: MutableState<PendingBind?>,
    private val bindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // Only the provider info comes from row; every other argument is forwarded exactly as
        // given.
        addAppWidget(app, activity, context, cellDp, nav, pendingBind, bindLauncher, row.info)
    }
}
