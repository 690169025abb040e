/*
 * Turns an index into a key by reading that element of items and applying key to it.
 */
package com.syvefen.tchitchi.ui

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
