/*
 * Keeps the user's settings in SharedPreferences and publishes them as one Settings value; each
 * writable property saves its value at once and republishes. Also declares the default theme
 * name, visible only inside this module.
 */
package com.syvefen.tchitchi.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal const val DEFAULT_THEME = "mosaic"

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings

    var theme: String
        get() = settings.value.theme
        set(v) = put { putString("theme", v) }
    var font: FontChoice
        get() = settings.value.font
        set(v) = put { putString("font", v.name) }
    var textSize: TextSize
        get() = settings.value.textSize
        set(v) = put { putString("textSize", v.name) }
    var align: Align
        get() = settings.value.align
        set(v) = put { putString("align", v.name) }
    var showStatusBar: Boolean
        get() = settings.value.showStatusBar
        set(v) = put { putBoolean("showStatusBar", v) }
    var haptics: Boolean
        get() = settings.value.haptics
        set(v) = put { putBoolean("haptics", v) }
    var autoRotate: Boolean
        get() = settings.value.autoRotate
        set(v) = put { putBoolean("autoRotate", v) }
    var doubleTapShortcuts: Boolean
        get() = settings.value.doubleTapShortcuts
        set(v) = put { putBoolean("doubleTapShortcuts", v) }
    var showGridBar: Boolean
        get() = settings.value.showGridBar
        set(v) = put { putBoolean("showGridBar", v) }
    var directoryOn: Boolean
        get() = settings.value.directoryOn
        set(v) = put { putBoolean("directoryOn", v) }
    var directoryKey: String
        get() = settings.value.directoryKey
        set(v) = put { putString("directoryKey", v) }

    /** Saved with commit, so a new Prefs on the same context reads it at once. */
    private fun put(edit: SharedPreferences.Editor.() -> Unit) {
        sp.edit().apply(edit).commit()
        _settings.value = read()
    }

    private fun read(): Settings {
        val d = Settings()
        return Settings(
            theme = sp.getString("theme", DEFAULT_THEME) ?: DEFAULT_THEME,
            font = enumOr(sp.getString("font", null), d.font),
            textSize = enumOr(sp.getString("textSize", null), d.textSize),
            align = enumOr(sp.getString("align", null), d.align),
            swipeDownNotifications = d.swipeDownNotifications,
            showStatusBar = sp.getBoolean("showStatusBar", d.showStatusBar),
            haptics = sp.getBoolean("haptics", d.haptics),
            autoRotate = sp.getBoolean("autoRotate", d.autoRotate),
            doubleTapShortcuts = sp.getBoolean("doubleTapShortcuts", d.doubleTapShortcuts),
            showGridBar = sp.getBoolean("showGridBar", d.showGridBar),
            directoryOn = sp.getBoolean("directoryOn", d.directoryOn),
            directoryKey = sp.getString("directoryKey", d.directoryKey) ?: d.directoryKey,
        )
    }

    private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default
}
