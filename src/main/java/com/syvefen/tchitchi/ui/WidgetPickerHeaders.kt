/*
 * Defines three fixed item bodies for a lazy list: two text headers whose labels come from string
 * resources, and one rule with 8 dp of top padding. Each body is stored once as a value, so every
 * list item that refers to it reuses the same lambda instance.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.tchitchi.R

/** Section headers and divider items of the widget picker list. */
internal object WidgetPickerHeaders {
  /**
   * The padding of rowPadH at the sides and 10 dp above and below is the same in systemHeader, so
   * both headers get identical spacing.
   */
  internal val builtinHeader: @Composable LazyItemScope.() -> Unit = {
    Small(
      text = stringResource(R.string.widgets_builtin),
      modifier = Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
    )
  }

  internal val systemRule: @Composable LazyItemScope.() -> Unit = {
    Rule(modifier = Modifier.padding(top = 8.dp))
  }

  internal val systemHeader: @Composable LazyItemScope.() -> Unit = {
    Small(
      text = stringResource(R.string.widgets_system),
      modifier = Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
    )
  }
}
