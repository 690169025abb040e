/*
 * Keeps the latest notification messages for each package and saves them as JSON in the no-backup
 * files directory. load reads the file once. record merges new conversations through merge,
 * publishes the result on all and rewrites the file only when something changed. Read and write
 * failures are ignored, so a missing or corrupt file gives an empty history.
 */
package com.syvefen.tchitchi.notifications

import android.content.Context
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Historique des dernières notifications, groupées par application,
 * persisté dans [Context.getNoBackupFilesDir].
 *
 * Chaque application conserve au plus [KEEP] entrées.
 */
object History {

    private var loaded = false

    private val _all = MutableStateFlow<Map<String, List<Recent>>>(emptyMap())
    val all: StateFlow<Map<String, List<Recent>>> = _all

    private val serializer =
        MapSerializer(String.serializer(), ListSerializer(Recent.serializer()))

    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context) = File(context.noBackupFilesDir, "recent.json")

    /** Charge l'historique enregistré, une seule fois. */
    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        // loaded is set before the read, so a failed read is never retried and the history starts
        // empty.
        loaded = true
        _all.value = runCatching { json.decodeFromString(serializer, file(context).readText()) }
            .getOrDefault(emptyMap())
    }

    @Synchronized
    fun record(context: Context, conversations: List<Conversation>) {
        // Loading first keeps this merge from overwriting entries saved by an earlier run.
        load(context)
        val updated = merge(_all.value, conversations)
        if (updated == _all.value) return // rien de nouveau à ajouter
        _all.value = updated
        runCatching { file(context).writeText(json.encodeToString(serializer, updated)) }
    }

    // Nombre d'entrées [Recent] gardées par application
    const val KEEP = 3
    /** Deux entrées identiques plus proches que ce délai ne comptent qu'une fois. */
    private const val SAME_WINDOW_MS = 120_000L

    /**
     * Ajoute la dernière ligne de chaque conversation à l'historique de son application, sans doublons.
     */
    fun merge(
        kept: Map<String, List<Recent>>,
        conversations: List<Conversation>,
    ): Map<String, List<Recent>> {
        val updated = kept.toMutableMap()
        for (conversation in conversations) {
            val last = conversation.lines.lastOrNull()
            // A blank title falls back to the last sender. The sender goes in front of the text
            // only when it is not blank and differs from who.
            val who = conversation.title.ifBlank { last?.sender.orEmpty() }
            val text = when {
                last == null -> ""
                last.sender.isBlank() || last.sender == who -> last.text
                else -> "${last.sender} : ${last.text}"
            }
            if (who.isBlank() && text.isBlank()) continue
            val recent = Recent(who = who, text = text, time = conversation.time)
            val previous = updated[conversation.packageName].orEmpty()
            // An entry with the same who and text less than two minutes away counts as already
            // recorded. For example, times 0 and 119 999 ms match, but 0 and 120 000 ms do not.
            val duplicate = previous.any {
                it.who == recent.who && it.text == recent.text &&
                    abs(it.time - recent.time) < SAME_WINDOW_MS
            }
            if (duplicate) continue
            // Entries are sorted newest first and cut to KEEP, so a fourth, newer entry pushes out
            // the oldest of three.
            updated[conversation.packageName] =
                (previous + recent).sortedByDescending { it.time }.take(KEEP)
        }
        return updated
    }
}
