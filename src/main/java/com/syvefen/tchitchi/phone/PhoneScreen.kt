/*
 * The phone screen, opened from Home, the missed-calls notice and DialActivity for a tel: link.
 * Three tabs share one set of state: People lists the favourites and everyone from the contacts,
 * Keypad types or pastes a number to call, Recent lists the call log. Tapping a person or a call
 * opens the person card; sliding a row erases calls from the log, asking for WRITE_CALL_LOG first
 * when needed. Rows above the tabs ask for the phone permissions, to become the default dialer and,
 * once it is, to draw the call banner over other apps. Opened on its own from Home, the screen
 * also shows the live-call and missed-call bands.
 */
package com.syvefen.tchitchi.phone

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.ui.LocalColors
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Page
import com.syvefen.tchitchi.ui.ScreenTitle
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.T
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.noRippleClickable
import com.syvefen.tchitchi.ui.rowPadH
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the screen needs to read the people and the log and to place calls. */
private val PERMISSIONS = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)

/**
 * The phone screen. [askRole] asks at once to become the default dialer, [askPermission] for the
 * permissions; [number] opens the keypad with it typed; [standalone] adds the phone bands.
 */
@Composable
fun PhoneScreen(askRole: Boolean, number: String, onExit: () -> Unit, standalone: Boolean = false, askPermission: Boolean = false) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onExit)
    // Bumped by every answer from the system, so the rows and lists are read again.
    var refresh by remember { mutableIntStateOf(0) }
    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh++ }
    val askDialer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Calls.isDefault(ctx)) Calls.enableDialing(ctx)
        refresh++
    }
    LaunchedEffect(Unit) {
        if (askRole) Calls.roleRequest(ctx)?.let { askDialer.launch(it) }
        if (askPermission) askPermissions.launch(PERMISSIONS)
    }

    // The missed-calls notice opens the recent calls; a number opens the keypad.
    val showCalls by MissedNotice.showCalls.collectAsState()
    var tab by remember { mutableStateOf(if (number.isNotBlank()) PhoneTab.Keypad else PhoneTab.People) }
    LaunchedEffect(showCalls) {
        if (showCalls) { tab = PhoneTab.Recent; MissedNotice.showCalls.value = false }
    }

    val askedToCall = remember { mutableStateOf(false) }
    val onCall = remember(askPermissions) { CallNumberFunction(ctx, askPermissions, askedToCall) }
    val shown = remember { mutableStateOf<Shown?>(null) }
    val onShow = remember { ShowCallFunction(ctx, shown) }

    val erased = remember { mutableStateListOf<Long>() }
    val erasures = remember { mutableIntStateOf(0) }
    val toErase = remember { mutableStateOf<LoggedCall?>(null) }
    val tick = rememberCallLogTick()
    val people by produceState(PeopleCache.last.orEmpty(), refresh, erasures.intValue) {
        value = withContext(Dispatchers.IO) { loadPeople(ctx) }
    }
    val calls = produceState(emptyList<LoggedCall>(), refresh, tick, erasures.intValue) {
        value = withContext(Dispatchers.IO) { loadRecentCalls(ctx) }
    }
    // The call waiting for WRITE_CALL_LOG is erased once it is given.
    val askErase = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val call = toErase.value
        toErase.value = null
        if (ok && call != null) eraseRecentCall(erased, scope, calls, ctx, call)
    }

    val card = shown.value
    if (card != null) {
        PersonCard(card, refresh, onCall) { shown.value = null }
        return
    }
    Page {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars)) {
            ScreenTitle(stringResource(R.string.widget_phone), onBack = onExit)
            if (standalone) PhoneBands(onMore = { tab = PhoneTab.Recent }, gapBelow = 10.dp)
            AskRows(refresh, askPermissions, askDialer)
            Row(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                for ((t, label) in listOf(PhoneTab.People to R.string.phone_people, PhoneTab.Keypad to R.string.phone_keypad, PhoneTab.Recent to R.string.phone_recent)) {
                    T(
                        stringResource(label), Modifier.noRippleClickable { tab = t }, typo.title,
                        if (tab == t) LocalColors.current.fg else LocalColors.current.dim, maxLines = 1,
                    )
                }
            }
            when (tab) {
                PhoneTab.People -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                    val favourites = people.filter { it.starred }
                    if (favourites.isNotEmpty()) {
                        item(content = PhoneHeadings.favourites)
                        peopleItems("f", favourites, ctx, scope, askErase, erased, erasures, toErase, onShow)
                    }
                    item(content = PhoneHeadings.everyone)
                    if (people.isEmpty()) item { Small(stringResource(R.string.phone_no_contacts), Modifier.padding(horizontal = rowPadH)) }
                    peopleItems("e", people, ctx, scope, askErase, erased, erasures, toErase, onShow)
                }
                PhoneTab.Keypad -> Dialer(number, Modifier.weight(1f), onCall)
                PhoneTab.Recent -> {
                    LaunchedEffect(Unit) { MissedSeenEffect(ctx)(this) }
                    val list = calls.value.filter { it.id !in erased }
                    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                        item(content = PhoneHeadings.recents)
                        if (list.isEmpty()) item { Small(stringResource(R.string.recent_none), Modifier.padding(horizontal = rowPadH)) }
                        items(
                            list.size,
                            key = ItemKeyAt({ (it as LoggedCall).id }, list),
                            contentType = ItemContentTypeAt(NoContentType, list),
                        ) { i -> RecentCallItem(list, i, ctx, calls, scope, askErase, erased, toErase, onShow, typo) }
                    }
                }
            }
        }
    }
}

/** One section of people rows, keyed apart from the other section by [section]. */
private fun LazyListScope.peopleItems(
    section: String, list: List<Person>, ctx: Context, scope: CoroutineScope,
    askErase: ManagedActivityResultLauncher<String, Boolean>, erased: SnapshotStateList<Long>,
    erasures: MutableIntState, toErase: MutableState<LoggedCall?>, onShow: (LoggedCall) -> Unit,
) {
    val item = PeopleSlideItem(list, ctx, scope, askErase, erased, erasures, toErase, onShow)
    items(
        list.size,
        key = ItemKeyAt({ section + (it as Person).id }, list),
        contentType = ItemContentTypeAt(PeopleItemType, list),
    ) { i -> item(this, i) }
}

/** The rows asking for what the screen still lacks: permissions, the dialer role, the overlay. */
@Composable
private fun AskRows(
    refresh: Int,
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    askDialer: ManagedActivityResultLauncher<Intent, *>,
) {
    val ctx = LocalContext.current
    val t = LocalTypo.current
    val missing = remember(refresh) { PERMISSIONS.any { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED } }
    val isDefault = remember(refresh) { Calls.isDefault(ctx) }
    if (missing) TextRow(stringResource(R.string.phone_allow), style = t.title, maxLines = 2) { askPermissions.launch(PERMISSIONS) }
    if (!isDefault) TextRow(stringResource(R.string.phone_make_default), style = t.title, maxLines = 2) {
        Calls.roleRequest(ctx)?.let { askDialer.launch(it) }
    } else if (!remember(refresh) { CallBanner.allowed(ctx) }) TextRow(stringResource(R.string.phone_allow_overlay), style = t.title, maxLines = 2) {
        runCatching {
            askDialer.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName)))
        }
    }
}

/** The keypad tab: the typed number, paste and erase, the keys and the call button. */
@Composable
private fun Dialer(number: String, modifier: Modifier, onCall: (String) -> Unit) {
    val ctx = LocalContext.current
    var typed by remember { mutableStateOf(number) }
    Column(modifier.padding(horizontal = 14.dp).padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole number shrinks to fit the line rather than being cut.
        FittedT(typed.ifEmpty { " " }, max = LocalTypo.current.header, min = LocalTypo.current.title, whole = true, align = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StateButton(stringResource(R.string.phone_paste), null, false, Modifier.weight(1f), 56.dp) {
                // Only what can be dialled is kept from the clipboard.
                val clip = ctx.getSystemService(ClipboardManager::class.java)?.primaryClip
                val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)?.toString().orEmpty()
                typed = text.filter { it.isDigit() || it in "+*#" }
            }
            StateButton(stringResource(R.string.phone_erase), null, false, Modifier.weight(1f), 56.dp) { typed = typed.dropLast(1) }
        }
        Keypad(Modifier.weight(1f).fillMaxWidth()) { typed += it }
        BigButton(stringResource(R.string.phone_call), callGreen) { if (typed.isNotBlank()) onCall(typed) }
    }
}

/** A section heading of the phone lists. */
@Composable
fun Heading(text: Int) {
    Small(stringResource(text), Modifier.padding(horizontal = rowPadH).padding(top = 18.dp, bottom = 6.dp), maxLines = 1)
}

/** Calls [number]; without CALL_PHONE the permissions are asked for first, once. */
internal fun call(
    context: Context,
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    askedToCall: MutableState<Boolean>,
    number: String,
) {
    if (!Calls.canCall(context) && !askedToCall.value) {
        askedToCall.value = true
        askPermissions.launch(PERMISSIONS)
        return
    }
    // Refused, Calls.place hands the number to a dial screen.
    Calls.place(context, number)
}

/** Opens the person card for [call]: the contact its number belongs to, else the number alone. */
internal fun show(context: Context, shown: MutableState<Shown?>, call: LoggedCall) {
    val alone = Shown(CallLogRepo.who(context, call), call.photo, listOf("" to call.number), null)
    shown.value = Shown.among(PeopleCache.last.orEmpty(), alone)
}
