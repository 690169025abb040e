/*
 * Builds a lazy-list row for the weather tile; a tap adds a WeatherTile, has WeatherRepo request
 * location permission through the activity, then pops navigation.
 */
package com.syvefen.tchitchi.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.MainActivity
import com.syvefen.tchitchi.R
import com.syvefen.tchitchi.data.WeatherTile
import com.syvefen.tchitchi.widgets.WeatherRepo

/**
 * The tile is stored before the permission request, so it is kept whatever the user answers;
 * WeatherRepo is looked up with context but needs activity for the request.
 */
internal fun WidgetPickerWeatherItem(
    app: App,
    context: Context,
    activity: MainActivity,
    nav: Nav,
): @Composable LazyItemScope.() -> Unit = {
    TextRow(
        title = stringResource(R.string.widget_weather),
        desc = stringResource(R.string.widget_weather_desc),
        onClick = {
            app.store.addTile(WeatherTile())
            WeatherRepo.get(context).requestLocationPermission(activity)
            nav.pop()
        },
    )
}
