/*
 * Supplies random UUID-string ids, which tiles use as their default id, and a home-state
 * flattening extension.
 */
package com.syvefen.tchitchi.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()

/**
 * Collapses all pages into a single page holding every tile and clears
 * morePages; returns this unchanged when there are no extra pages.
 */
fun HomeState.flattened(): HomeState =
    if (morePages.isEmpty()) this
    else copy(allTiles, emptyList())
