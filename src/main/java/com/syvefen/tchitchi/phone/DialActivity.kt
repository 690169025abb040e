/*
 * Shows the phone screen for a tel: link, reading the number and an ask-permission flag from the
 * launching intent and setting the content again whenever a new intent arrives.
 */
package com.syvefen.tchitchi.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.ui.ReaderTheme

class DialActivity : ComponentActivity() {
  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    enableEdgeToEdge()
    show(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    show(intent)
  }

  private fun show(intent: Intent?) {
    // Only tel: URIs yield a number, and any other scheme, missing data or null intent gives an
    // empty string.
    val num = intent?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart.orEmpty()
    val ask = intent?.getBooleanExtra(EXTRA_ASK, false) ?: false
    val app = application as App
    setContent {
      val s by app.prefs.settings.collectAsState()
      ReaderTheme(s) {
        // Keying on the number resets PhoneScreen's remembered state when a different number
        // arrives.
        key(num) {
          PhoneScreen(false, num, ::finish, askPermission = ask)
        }
      }
    }
  }

  companion object {
    const val EXTRA_ASK = "ask"
  }
}
