/*
 * Names one launchable activity of one user profile; [key] is the string the renames map and the
 * lists key it by.
 */
package com.syvefen.tchitchi.data

import kotlinx.serialization.Serializable

/** [user] is the profile's serial number, or -1 for the launcher's own profile. */
@Serializable
data class AppRef(val packageName: String, val className: String, val user: Int = -1) {
    val key: String get() = "$packageName/$className#$user"
}
