/*
 * Builds a lazy-list row with a search field whose text lives in state owned by the caller.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R

/**
 * Each edit is written back into query, and reading query.value here makes the row recompose with
 * it; any other reader of that state sees the same text.
 */
internal fun WidgetPickerSearchItem(query: MutableState<String>): @Composable LazyItemScope.() -> Unit = {
    ReaderTextField(
        value = query.value,
        onValueChange = { newValue ->
            query.value = newValue
        },
        modifier = Modifier.padding(
            horizontal = rowPadH,
            vertical = 6.dp
        ),
        placeholder = stringResource(R.string.search),
    )
}
