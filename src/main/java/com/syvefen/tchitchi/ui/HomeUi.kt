/*
 * Holds the home screen's menu and prompt as Compose state; assigning either recomposes whatever
 * reads it.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Menu/prompt held as State; null means nothing is shown. */
class HomeUi {
    internal var menu: HomeMenu? by mutableStateOf(null)
    internal var prompt: HomePrompt? by mutableStateOf(null)
}
