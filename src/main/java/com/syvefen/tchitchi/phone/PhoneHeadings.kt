/*
 * Keeps three composable lambdas, one for each phone-list heading, each drawing a Heading from a
 * string resource, so every use shares one instance.
 */
package com.syvefen.tchitchi.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.syvefen.tchitchi.R

// Shared section headings for the phone list.
internal object PhoneHeadings {
  /**
   * Each lambda runs in LazyItemScope, so it can be passed directly as a lazy list item's content.
   */
  val favourites: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.phone_favourites)
      }
  val recents: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.phone_recents)
      }
  val everyone: @Composable LazyItemScope.() -> Unit = {
        Heading(R.string.phone_everyone)
      }
}
