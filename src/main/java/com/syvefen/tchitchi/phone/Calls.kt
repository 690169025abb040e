/*
 * Keeps an in-memory list of telecom calls that the call service feeds through added, removed and
 * cleared. On every change it republishes that list as a StateFlow of CallView, alongside the
 * current audio state. Building a view looks up the caller's name in contacts, caching the result
 * per number, and falls back to Directory when the call is still unnamed. Call-screen actions act
 * on a Call directly or, for audio, through the service set in the service field, and do nothing
 * while that field is null. The rest places calls, with a dial-screen fallback, and requests the
 * default dialer role.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneNumberUtils
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live calls, held in memory: a mirror of what the call service holds.
 */
object Calls {
    /**
     * Set from outside; while it is null, speaker, mute and route silently do nothing.
     */
    internal var service: CallService? = null
    /**
     * Calls in the order they were added; this order is the order of the published views and
     * breaks ties in mainIndex.
     */
    private val live = mutableListOf<Call>()
    private val _calls = MutableStateFlow<List<CallView>>(emptyList())
    val calls: StateFlow<List<CallView>> = _calls
    private val _audio = MutableStateFlow<CallAudioState?>(null)
    val audio: StateFlow<CallAudioState?> = _audio
    /**
     * Keyed by the raw number; a null value records a contacts miss, so containsKey, not get,
     * decides whether to query again.
     */
    private val callers = HashMap<String, Caller?>()

    /** Is anybody looking at a call screen. Kept by whoever shows one. */
    @Volatile
    var screensShown = 0
    /**
     * True while at least one screen has raised screensShown; nothing here changes that count.
     */
    val screenVisible get() = screensShown > 0

    /**
     * Every change rebuilds all views, so the other calls also pick up fresh state and names.
     */
    internal fun added(context: Context, call: Call) {
        live += call
        refresh(context)
    }

    internal fun removed(context: Context, call: Call) {
        live -= call
        refresh(context)
        // The cache is dropped only after the last call goes, so a contact edited between calls is
        // read again on the next call.
        if (live.isEmpty()) callers.clear()
    }

    /**
     * Unlike removed, this publishes an empty list directly and skips refresh.
     */
    internal fun cleared() {
        live.clear(); callers.clear()
        _calls.value = emptyList(); _audio.value = null
    }

    internal fun refresh(context: Context) {
        // Each view can query contacts and Directory, so a refresh costs lookups only for numbers
        // not yet cached.
        _calls.value = live.map { view(context, it) }
    }

    internal fun audioChanged(state: CallAudioState?) {
        _audio.value = state
    }

    /**
     * From API 31 the state is read from details instead of the deprecated Call.state.
     */
    private fun stateOf(call: Call) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) call.details.state else @Suppress("DEPRECATION") call.state

    private fun view(context: Context, call: Call): CallView {
        val details = call.details
        val number = details.handle?.schemeSpecificPart.orEmpty()
        // A blank number or any presentation other than allowed counts as hidden: no lookups run
        // and the view's number is empty.
        val restricted = number.isBlank() || details.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
        val caller = if (restricted) null else caller(context, number)
        var name = caller?.name?.takeIf { it.isNotBlank() }
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) details.contactDisplayName?.trim().orEmpty() else ""
        var place = ""; var listed = false
        // A number nobody named is looked up in the directory; an unknown one
        // only starts the lookup.
        if (name.isBlank() && !restricted) {
            // A null result starts Directory.find and leaves the call unnamed, so the name can
            // only show up on a later refresh.
            val known = Directory.known(context, number)
            when {
                known == null -> Directory.find(context, number)
                known.name.isNotBlank() -> { name = known.name; place = known.place; listed = true }
                else -> place = ""
            }
        }
        // Only a call waiting for an account choice carries accounts; they come from its intent
        // extras, and every other call gets an empty list.
        val waitingOnYou = stateOf(call) == Call.STATE_SELECT_PHONE_ACCOUNT
        @Suppress("DEPRECATION")
        val accounts = if (waitingOnYou) details.intentExtras
            ?.getParcelableArrayList<PhoneAccountHandle>(Call.AVAILABLE_PHONE_ACCOUNTS)
            ?: emptyList() else emptyList()
        return CallView(
            call = call, state = stateOf(call),
            number = if (restricted) "" else number,
            name = name, photo = caller?.photo.orEmpty(),
            listed = listed, place = place, hidden = restricted,
            connectedAt = details.connectTimeMillis.takeIf { it > 0 } ?: 0L,
            // The other end was busy.
            busy = details.disconnectCause?.code == DisconnectCause.BUSY,
            accounts = accounts,
        )
    }

    /**
     * The call the screen is about, or null when there are none.
     */
    fun main(list: List<CallView> = calls.value): CallView? =
        mainIndex(list.map(CallView::state)).let { if (it < 0) null else list[it] }

    /**
     * Which call stands out, as an index, or -1 when there is none.
     */
    fun mainIndex(states: List<Int>): Int {
        // Earlier in this list wins; states not listed come last.
        val priority = listOf(
            Call.STATE_RINGING, Call.STATE_SELECT_PHONE_ACCOUNT,
            Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_ACTIVE,
            Call.STATE_HOLDING, Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED,
        )
        // Each index is ranked by its state's place in priority, and unknown states rank 8. For
        // example, states [ACTIVE, RINGING] rank 4 and 0, giving index 1. Ties keep the earliest
        // index, and an empty list gives -1.
        return states.indices.minByOrNull { priority.indexOf(states[it]).let { i -> if (i < 0) priority.size else i } } ?: -1
    }

    /**
     * Always answers as audio only, with no video.
     */
    fun answer(call: Call) = call.answer(VideoProfile.STATE_AUDIO_ONLY)
    /**
     * Rejects without sending a text message.
     */
    fun refuse(call: Call) = call.reject(false, null)
    fun hangUp(call: Call) = call.disconnect()
    fun resume(call: Call) = call.unhold()
    /**
     * The account is used for this call only and is not set as the default.
     */
    fun choose(call: Call, account: PhoneAccountHandle) = call.phoneAccountSelected(account, false)

    /**
     * Plays a DTMF tone over the call and stops it 160 ms later.
     */
    fun key(call: Call, tone: Char) {
        call.playDtmfTone(tone)
        // Posted to the main looper, so the stop runs 160 ms later whatever thread calls this, and
        // any failure while stopping is swallowed.
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { call.stopDtmfTone() } }, 160)
    }

    /** Loudspeaker on, or off to the best other supported route. */
    fun speaker(on: Boolean) {
        // Without a service, nothing happens.
        val service = service ?: return
        // When no audio state has arrived yet, the mask is 0 and speaker-off goes to
        // ROUTE_WIRED_OR_EARPIECE.
        val route = when {
            on -> CallAudioState.ROUTE_SPEAKER
            else -> routeOffSpeaker(_audio.value?.supportedRouteMask ?: 0)
        }
        service.setAudioRoute(route)
    }

    fun mute(on: Boolean) { service?.setMuted(on) }
    fun route(route: Int) { service?.setAudioRoute(route) }

    /** The routes worth offering, in the order they should be shown. */
    fun routes(supported: Int) = listOf(
        CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_SPEAKER,
        CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_BLUETOOTH,
    ).filter { supported and it != 0 }

    // ---- Callers -------------------------------------------------------

    /** The contact for a number, looked up once and kept, misses included. */
    fun caller(context: Context, number: String): Caller? {
        // Because misses are stored as null, a number missing from contacts is queried only once
        // until the cache is cleared.
        if (!callers.containsKey(number)) callers[number] = lookUp(context, number)
        return callers[number]
    }

    fun lookUp(context: Context, number: String): Caller? {
        // Returns null, with no query, for a blank number or when READ_CONTACTS is not granted.
        if (number.isBlank() || context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        // PhoneLookup matches the number as dialled, so the number is URI-encoded and not
        // normalized here.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return runCatching {
            // Only the first matching row is used, and a failed query yields null just like a
            // miss.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI), null, null, null)
                ?.use { if (it.moveToFirst()) Caller(it.getString(0).orEmpty(), it.getString(1).orEmpty()) else null }
        }.getOrNull()
    }

    /** Hands the number to the contacts app, to add as a new contact or to an existing one. */
    fun addToContacts(context: Context, number: String) {
        val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
            .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed start, for example when no app handles the intent, is ignored.
        runCatching { context.startActivity(intent) }
    }

    /** Opens an existing contact for editing. */
    fun editContact(context: Context, id: Long) {
        runCatching {
            // The return leaves editContact entirely when the contact has no lookup URI, so no
            // activity is started.
            val uri = ContactsContract.Contacts.getLookupUri(context.contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)) ?: return
            context.startActivity(Intent(Intent.ACTION_EDIT).setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .putExtra("finishActivityOnSaveCompleted", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * How a number is written for people, formatted for the device's country;
     * the number as given when that fails.
     */
    fun pretty(number: String): String =
        if (number.isBlank()) number else
            runCatching { PhoneNumberUtils.formatNumber(number, Locale.getDefault().country) }.getOrNull() ?: number

    // ---- Being the dialer ----------------------------------------------
    fun isDefault(context: Context) = runCatching {
        // Any failure, including a missing TelecomManager, reads as not default.
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage == context.packageName
    }.getOrDefault(false)

    /** Turns on the dialing activity. */
    fun enableDialing(context: Context) {
        context.packageManager.setComponentEnabledSetting(ComponentName(context, DialActivity::class.java), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    /** null where the role manager or the dialer role is not available. */
    fun roleRequest(context: Context): Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On API 29 and later this is null when the dialer role is unavailable; below 29 it always
        // returns the telecom change-default intent.
        val roles = context.getSystemService(RoleManager::class.java) ?: return null
        if (!roles.isRoleAvailable(RoleManager.ROLE_DIALER)) null else roles.createRequestRoleIntent(RoleManager.ROLE_DIALER)
    } else {
        Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)
    }

    // ---- Dialling ------------------------------------------------------
    fun canCall(context: Context) = context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    /**
     * Always returns; if every attempt fails the call is simply not placed.
     */
    fun place(context: Context, number: String) {
        val uri = Uri.fromParts("tel", number, null)
        // Telecom places it itself when we may.
        if (canCall(context) && runCatching {
                // Without CALL_PHONE, or when placeCall throws, including the null-service
                // assertion, control falls through to a dial screen instead.
                context.getSystemService(TelecomManager::class.java)!!.placeCall(uri, Bundle().apply {
                    // The call starts on the normal route, not on the speaker.
                    putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false)
                })
            }.isSuccess) return
        // Otherwise a dial screen: ours, asking first, when we are the default
        // dialer, or whatever handles ACTION_DIAL.
        val fallback = if (isDefault(context)) {
            // Only used while this app is the default dialer.
            Intent(context, DialActivity::class.java).setData(uri).putExtra(DialActivity.EXTRA_ASK, true)
        } else {
            Intent(Intent.ACTION_DIAL, uri)
        }
        // NEW_TASK lets a non-activity context start the screen.
        runCatching { context.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /** Opens the call screen. */
    fun openScreen(context: Context) {
        // NEW_TASK is needed because this may be called from a service context; a failed start is
        // ignored.
        runCatching { context.startActivity(Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ---- The loudspeaker button, as a switch --------------------------
    //
    // The speaker is a choice when nothing is known yet, or when there is an
    // earpiece, Bluetooth or wired route to go back to.
    fun speakerIsAChoice(audio: CallAudioState?) =
        audio == null || audio.supportedRouteMask and (CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_BLUETOOTH or CallAudioState.ROUTE_WIRED_HEADSET) != 0

    /** Where speaker-off goes: Bluetooth, then a wired headset, else wired-or-earpiece. */
    fun routeOffSpeaker(supported: Int): Int = when {
        // Bluetooth wins over a wired headset: a mask with both gives ROUTE_BLUETOOTH.
        supported and CallAudioState.ROUTE_BLUETOOTH != 0 -> CallAudioState.ROUTE_BLUETOOTH
        supported and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> CallAudioState.ROUTE_WIRED_HEADSET
        else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
    }

}
