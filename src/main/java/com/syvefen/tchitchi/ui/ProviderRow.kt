/*
 * Pairs a widget provider's info with an app label string.
 */
package com.syvefen.tchitchi.ui

import android.appwidget.AppWidgetProviderInfo

internal data class ProviderRow(val appLabel: String, val info: AppWidgetProviderInfo) {
    val widgetLabel: String get() = info.label
}
