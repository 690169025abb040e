/*
 * Serializable named location storing latitude and longitude as Double values.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

@Serializable
data class Place(val name: String, val latitude: Double, val longitude: Double)
