package com.syvefen.tchitchi.phone

/** The phone screen's tabs: People, Keypad and Recent. */
enum class PhoneTab { People, Keypad, Recent }
