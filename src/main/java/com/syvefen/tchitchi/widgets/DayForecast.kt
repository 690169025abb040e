/*
 * Serializable record of one day's date, code and min and max values.
 */
package com.syvefen.tchitchi.widgets

import kotlinx.serialization.Serializable

@Serializable
data class DayForecast(val date: String, val code: Int, val min: Double, val max: Double)
