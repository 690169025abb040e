package com.syvefen.tchitchi.data

/** The fonts the user can choose from. */
enum class FontChoice { METRO, SANS, SERIF, MONO }
