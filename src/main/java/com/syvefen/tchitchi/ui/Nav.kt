/*
 * Keeps screens on a Compose state list, so each push or pop recomposes anything reading current.
 */
package com.syvefen.tchitchi.ui

import androidx.compose.runtime.mutableStateListOf

/**
 * Tiny hand-rolled nav. A stack you can push and pop; the root [Screen.Home]
 * is never popped, and [home] resets to it.
 */
class Nav {
    val stack = mutableStateListOf<Screen>(Screen.Home)
    val current: Screen get() = stack.last()

    fun push(s: Screen) { stack.add(s) }
    fun pop() { if (stack.size > 1) stack.removeAt(stack.size - 1) }
    fun home() { while (stack.size > 1) stack.removeAt(stack.size - 1) }
    /**
     * On the root, pop does nothing, so s is pushed above Home instead of replacing it.
     */
    fun replace(s: Screen) { pop(); push(s) }
}
