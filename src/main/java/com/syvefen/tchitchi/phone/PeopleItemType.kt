/*
 * Content-type function that always returns null, whatever item it receives.
 */
package com.syvefen.tchitchi.phone

/** People rows have no content type. */
internal object PeopleItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
