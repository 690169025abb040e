/*
 * Gives every item the same null content type, whatever the item is.
 */
package com.syvefen.tchitchi.phone

@PublishedApi
internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
