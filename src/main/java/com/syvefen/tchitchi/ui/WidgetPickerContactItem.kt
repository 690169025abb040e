/*
 * Builds a lazy-list row for the contact tile whose tap only asks for permissions and adds no tile
 * itself.
 */
package com.syvefen.tchitchi.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.R

/**
 * The caller creates the launcher, so whatever follows the user's answer for CALL_PHONE and
 * READ_CONTACTS is decided in its result callback.
 */
internal fun WidgetPickerContactItem(
    askContactPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
): @Composable LazyItemScope.() -> Unit = {
    TextRow(
        title = stringResource(R.string.widget_contact),
        desc = stringResource(R.string.widget_contact_desc),
        onClick = {
            askContactPermissions.launch(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS))
        },
    )
}
