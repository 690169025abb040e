/*
 * The in-call service telecom binds while this app is the default dialer. It hands each call to
 * Calls as it comes and goes, follows every call's state and details through one callback, passes
 * audio changes on, keeps the notice in step and opens the call screen for a new call. While it is
 * bound, Calls.service points at it, so speaker, mute and route reach telecom.
 */
package com.syvefen.tchitchi.phone

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

class CallService : InCallService() {
    private val changes = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = changed()
        override fun onDetailsChanged(call: Call, details: Call.Details) = changed()
    }

    private fun changed() {
        Calls.refresh(this)
        CallNotice.update(this)
    }

    override fun onCreate() {
        super.onCreate()
        Calls.service = this
    }

    override fun onCallAdded(call: Call) {
        call.registerCallback(changes)
        Calls.added(this, call)
        CallNotice.update(this)
        Calls.openScreen(this)
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(changes)
        Calls.removed(this, call)
        CallNotice.update(this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        Calls.audioChanged(audioState)
    }

    override fun onDestroy() {
        Calls.service = null
        Calls.cleared()
        CallNotice.update(this)
        super.onDestroy()
    }
}
