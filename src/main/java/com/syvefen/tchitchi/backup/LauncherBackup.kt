/*
 * The backup file's content and its JSON form: the home layout and the settings, marked with this
 * app's name and a format version. Reading a file tells three cases apart: a backup this version
 * can place, a backup written by a newer version, and a file that is no backup of this app.
 */
package com.syvefen.tchitchi.backup

import com.syvefen.tchitchi.data.HomeState
import com.syvefen.tchitchi.data.Settings
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object LauncherBackup {
    /** Marks a file as ours; another app's JSON lacks it. */
    const val APP = "tchitchi"

    /** Raised whenever the format changes in a way an older version cannot read. */
    const val VERSION = 1

    @Serializable
    data class Backup(
        val app: String = APP,
        val version: Int = VERSION,
        val home: HomeState,
        val settings: Settings,
    )

    sealed class Read {
        data class Ok(val backup: Backup) : Read()
        data class TooNew(val version: Int) : Read()
        data object Foreign : Read()
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun encode(backup: Backup): String = json.encodeToString(Backup.serializer(), backup)

    fun decode(text: String): Read {
        // Anything that is not a JSON object carrying our app name is foreign.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return Read.Foreign
        if (obj["app"]?.jsonPrimitive?.content != APP) return Read.Foreign
        val version = obj["version"]?.jsonPrimitive?.intOrNull ?: return Read.Foreign
        if (version > VERSION) return Read.TooNew(version)
        return runCatching { Read.Ok(json.decodeFromJsonElement(Backup.serializer(), obj)) }.getOrDefault(Read.Foreign)
    }
}
