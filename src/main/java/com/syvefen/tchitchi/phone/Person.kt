package com.syvefen.tchitchi.phone

/** A contact that can be called, with its numbers. */
data class Person(val id: Long, val name: String, val photo: String,
    val starred: Boolean, val numbers: List<Pair<String, String>>)
