/*
 * Gates actions behind edit mode. Outside edit mode, request parks the action and raises asking.
 * granted enters edit mode and runs the parked action. cancel drops it, and lock also leaves edit
 * mode.
 */
package com.syvefen.tchitchi.ui

import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class EditLock {
    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing
    var asking by mutableStateOf(false)
        private set
    /**
     * Holds only one action, so a second request before granted or cancel replaces the first.
     */
    private var pending: (() -> Unit)? = null

    fun request(action: () -> Unit) {
        if (_editing.value) { action(); return }
        pending = action
        asking = true
    }

    fun granted() {
        _editing.value = true
        asking = false
        // The action is cleared before it runs, so if it calls request again, that call runs at
        // once because editing is already true.
        val action = pending
        pending = null
        action?.invoke()
    }

    fun cancel() { asking = false; pending = null }
    fun lock() { _editing.value = false; cancel() }

    /** Edit mode: Android's long-press timeout; otherwise HOLD_MS. */
    fun holdMs(): Long =
        if (_editing.value) ViewConfiguration.getLongPressTimeout().toLong() else HOLD_MS

    companion object {
        /** Hold duration used outside edit mode. */
        const val HOLD_MS = 8_000L
    }
}
