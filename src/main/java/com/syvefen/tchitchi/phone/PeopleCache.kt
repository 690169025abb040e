/*
 * A single process-wide slot for the last loaded people list.
 */
package com.syvefen.tchitchi.phone

/**
 * The last loaded people list, shared between screens.
 */
internal object PeopleCache {
    @Volatile
    var last: List<Person>? = null
}
