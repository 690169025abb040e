/*
 * Holds a caller's name and photo string as one value.
 */
package com.syvefen.tchitchi.phone

data class Caller(val name: String, val photo: String)
