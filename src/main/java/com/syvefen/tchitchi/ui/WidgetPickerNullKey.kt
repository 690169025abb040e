/*
 * Key function that maps every item to null, whatever it is.
 */
package com.syvefen.tchitchi.ui

/** Item function that always returns `null`. */
internal object WidgetPickerNullKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
