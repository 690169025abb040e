/*
 * Compose settings rows for an optional directory lookup that needs an API key: a toggle, the key,
 * a link to get a key while none is stored, and a credit line. Both functions read Prefs.settings,
 * so writes through prefs recompose them. DirectoryRows leaves key editing to its caller through
 * onKey. DirectoryKeyPrompt saves a key and turns the feature on.
 */
package com.syvefen.tchitchi.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.Prefs
import com.syvefen.tchitchi.ui.LocalTypo
import com.syvefen.tchitchi.ui.Small
import com.syvefen.tchitchi.ui.TextPrompt
import com.syvefen.tchitchi.ui.TextRow
import com.syvefen.tchitchi.ui.rowPadH

@Composable
fun DirectoryRows(prefs: Prefs, onKey: () -> Unit) {
    val s by prefs.settings.collectAsState()
    val t = LocalTypo.current
    val ctx = LocalContext.current
    val on = stringResource(R.string.on)
    val off = stringResource(R.string.off)
    // A key of only whitespace counts as absent, so the feature shows off even when directoryOn is
    // true.
    val hasKey = s.directoryKey.isNotBlank()
    // Clicking turns the feature off when it is on, turns it on when a key exists, and otherwise
    // asks for a key rather than enabling a lookup with no key.
    TextRow(
        stringResource(R.string.settings_directory, if (s.directoryOn && hasKey) on else off),
        desc = stringResource(R.string.settings_directory_desc),
        style = t.title,
        maxLines = 2,
        descMaxLines = 4,
        onClick = { if (s.directoryOn && hasKey) prefs.directoryOn = false else if (hasKey) prefs.directoryOn = true else onKey() }
    )
    // Only the first four characters are shown, so a key starting "abcd" reads "abcd…".
    TextRow(
        stringResource(
            R.string.settings_directory_key,
            if (hasKey) s.directoryKey.take(4) + "…"
            else stringResource(R.string.directory_no_key)
        ),
        style = t.title,
        maxLines = 2,
        onClick = onKey
    )
    if (!hasKey) TextRow(stringResource(R.string.settings_directory_order), style = t.title, maxLines = 2, onClick = {
        runCatching {
            // runCatching drops the failure when nothing can open the page. NEW_TASK lets the
            // start work from a non-Activity context.
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(Directory.ORDER_URL)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    })
    Small(
        stringResource(R.string.directory_credit),
        Modifier
            .padding(horizontal = rowPadH)
            .padding(bottom = 8.dp),
        maxLines = 6
    )
}

@Composable
fun DirectoryKeyPrompt(prefs: Prefs, onClose: () -> Unit) {
    val s by prefs.settings.collectAsState()
    // Done stores the entered text unchecked and sets directoryOn.
    TextPrompt(
        title = stringResource(R.string.directory_key_prompt),
        initial = s.directoryKey,
        onDone = {
            prefs.directoryKey = it
            prefs.directoryOn = true
            onClose()
        },
        onCancel = onClose
    )
}
