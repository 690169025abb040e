/*
 * Turns an index into a content type by reading that element of items and applying contentType,
 * passing null through.
 */
package com.syvefen.tchitchi.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
