/*
 * Content-type function that maps every item to null, ignoring its argument.
 */
package com.syvefen.tchitchi.ui

/** Content-type function that always returns `null`. */
internal object WidgetPickerNullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
