/*
 * Finds a Swiss caller's name through a directory web service and keeps each answer in a private
 * preferences store. The caller's number is normalized first. find then checks the store, a set of
 * lookups already running and a daily quota before it starts a background thread. That thread
 * fetches and parses the reply, stores the result as tab-separated text, counts it against the
 * quota and posts a refresh to the main thread. known only reads what find has already stored.
 */
package com.syvefen.tchitchi.phone

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import com.syvefen.tchitchi.App
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * Who a call's number belongs to, asked of search.ch.
 *
 * The answer is kept, so the same number is looked up once and then answered
 * from the store.
 */
object Directory {
    /**
     * The store holds entries keyed by normalized number and daily counters keyed "day:<n>".
     * Normalized numbers are digits only, so the two kinds of key never collide.
     */
    private const val FILE = "directory"
    /** Where the directory is asked; the start and the tests point it at a local server. */
    @Volatile
    var endpoint = "https://search.ch/tel/api/"

    /** where a key is bought */
    const val ORDER_URL = "https://search.ch/tel/api/getkey.html"

    /** lookups allowed per day */
    private const val PER_DAY = 12

    /** a number the directory did not know is not looked up again that often */
    private const val RETRY_NONE_MS = 30 * DateUtils.DAY_IN_MILLIS

    /** numbers with a lookup already in the air, not to be asked twice at once */
    private val pending = HashSet<String>()

    /** one known entry: the name the directory gave, and the place it gave for it */
    data class Entry(val name: String, val place: String)

    /**
     * Every read and write here goes through this store, both from the caller's thread and from
     * the lookup thread.
     */
    private fun store(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** the current settings, or null when the application is not an [App] */
    private fun settings(context: Context) =
        (context.applicationContext as? App)?.prefs?.settings?.value

    /** whether lookups are on at all, and whether a key is set */
    fun enabled(context: Context): Boolean =
        settings(context)?.let { it.directoryOn && it.directoryKey.isNotBlank() } ?: false

    /** what is held for a number, without asking anyone */
    fun known(context: Context, number: String): Entry? {
        // Normalizing first lets "044 123 45 67" and "+41 44 123 45 67" share the one key
        // "41441234567".
        val n = normalize(number) ?: return null
        return read(store(context), n)?.first
    }

    /** looks the number up in the background, unless it is already held or being looked up */
    fun find(context: Context, number: String) {
        if (!enabled(context)) return
        val n = normalize(number) ?: return
        // keep the application context for the background thread
        val appCtx = context.applicationContext
        val sp = store(appCtx)

        // a held name is kept; a number the directory did not know is only
        // asked again once RETRY_NONE_MS has passed
        read(sp, n)?.let { (entry, at) ->
            val somethingKnown = entry.name.isNotBlank()
            // A blank entry stored 10 days ago is under the 30 days, so it is not asked again.
            // After 31 days it is asked again.
            if (somethingKnown || System.currentTimeMillis() - at < RETRY_NONE_MS) return
        }

        // add returns false when the number is already pending, so a second caller stops here. The
        // finally below removes it on every path, including the quota return.
        synchronized(pending) { if (!pending.add(n)) return }

        // the key is read here, before the thread starts
        val key = settings(appCtx)?.directoryKey ?: ""

        // The network call runs off the calling thread, because Android refuses network access on
        // the main thread.
        Thread(Runnable {
            try {
                // nothing is asked once the day's quota is spent
                if (!underQuota(sp)) return@Runnable
                // On failure nothing is stored and nothing is counted, so the next find tries the
                // number again.
                val entry = try { fetch(key, n) } catch (error: Throwable) {
                    Log.w("Directory", "no answer from the directory", error)
                    return@Runnable
                }
                // an unknown number is kept like a known one, with a blank name
                sp.edit()
                    .putString(n, "${entry.name}\t${entry.place}\t${System.currentTimeMillis()}")
                    .apply()
                // a blank name counts too: that is the quota, not the result
                countOne(sp)
                // These calls are posted to the main looper, so they run on the main thread rather
                // than on this one.
                Handler(Looper.getMainLooper()).post {
                    Calls.refresh(appCtx)
                    CallNotice.update(appCtx)
                }
            } finally {
                synchronized(pending) { pending.remove(n) }
            }
        }, "directory").start()
    }

    /**
     * Returns null when nothing is stored or fewer than three fields are present. A timestamp that
     * does not parse becomes 0, which makes a blank entry old enough to retry.
     */
    private fun read(sp: SharedPreferences, norm: String): Pair<Entry, Long>? {
        val raw = sp.getString(norm, null) ?: return null
        val parts = raw.split('\t')
        if (parts.size < 3) return null
        return Entry(parts[0], parts[1]) to (parts[2].toLongOrNull() ?: 0L)
    }

    /**
     * Days since the epoch, so the daily count starts over at midnight UTC.
     */
    private fun today(): String = (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toString()

    private fun underQuota(sp: SharedPreferences): Boolean =
        sp.getInt("day:${today()}", 0) < PER_DAY

    private fun countOne(sp: SharedPreferences) {
        val key = "day:${today()}"
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply()
    }

    /**
     * what the directory says about a number.
     *
     * A number the directory does not know comes back as an entry with a blank
     * name and place.
     *
     * @throws IllegalStateException if the server answers with a non-2xx code
     */
    @Throws(IOException::class)
    fun fetch(key: String, norm: String): Entry {
        // Any device language outside these four falls back to German.
        val lang = Locale.getDefault().language.takeIf { it in setOf("de", "fr", "it", "en") } ?: "de"
        // URL encoding turns the plus into %2B, so the server gets a plus and not a space.
        val query = "+$norm" // the number is sent with its +
        val url = "$endpoint?was=" + URLEncoder.encode(query, "UTF-8") +
            "&maxnum=10&lang=$lang&key=" + URLEncoder.encode(key, "UTF-8")

        // Each timeout is 8 seconds, so a stalled server ends in an exception that find catches.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("User-Agent", "tchitchi-phone")
        }
        try {
            val code = conn.responseCode
            // error throws IllegalStateException, which also lands in find's catch.
            if (code !in 200..299) error("directory answered $code")
            val xml = conn.inputStream.bufferedReader().use { it.readText() }
            // An entry with a blank name is what find stores as "not known".
            return parse(xml, norm) ?: Entry("", "")
        } finally {
            // The connection is closed whether the read succeeds or throws.
            conn.disconnect()
        }
    }

    /**
     * the number as the reply carries it: digits only, starting with `41`, without the `+`.
     *
     * `null` on a number that does not hold up as Swiss.
     */
    fun normalize(number: String): String? {
        val raw = number.trim()
        if (raw.isBlank()) return null
        val international = raw.startsWith("+")
        var digits = raw.filter { it.isDigit() }
        // "0041 44 123 45 67" becomes "41441234567" by dropping "00". "044 123 45 67" becomes "41"
        // plus "441234567".
        digits = when {
            international -> if (digits.startsWith("41")) digits else return null
            digits.startsWith("0041") -> digits.drop(2)
            digits.startsWith("00") -> return null // another region, not Swiss
            digits.startsWith("0") -> "41" + digits.drop(1)
            // A bare 41 prefix is taken only with 11 or more digits. The length check below then
            // rejects anything longer.
            digits.startsWith("41") && digits.length >= 11 -> digits
            else -> return null
        }
        // a Swiss number is 41 and nine digits
        return digits.takeIf { it.length == 11 }
    }

    /**
     * the entry in the directory's reply for [norm].
     *
     * We read the entry that carries that number, not the first.
     */
    @Throws(IOException::class)
    fun parse(xml: String, norm: String): Entry? {
        // The lazy match together with DOT_MATCHES_ALL gives one match per entry block, even
        // across line breaks.
        val re = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
        for (match in re.findAll(xml)) {
            val entry = match.groupValues[1]
            // The phone field is reduced to digits before comparing, so "+41 44 123 45 67" matches
            // "41441234567".
            if (tag(entry, "phone")?.filter { it.isDigit() } != norm) continue

            val type = tag(entry, "type").orEmpty()
            // listOfNotNull drops whichever part is missing, so a person with only a surname still
            // gets a name.
            val name = if (type.equals("Person", ignoreCase = true)) {
                listOfNotNull(tag(entry, "firstname"), tag(entry, "name"))
                    .joinToString(" ").trim()
            } else {
                tag(entry, "name") ?: tag(entry, "org") ?: ""
            }
            // A nameless entry is skipped, so a later entry with the same number can still answer.
            if (name.isBlank()) continue

            return Entry(name, tag(entry, "city") ?: "")
        }
        return null
    }

    /** a tagged field in an entry, e.g. `<tel:name>…</tel:name>`; null when missing or blank */
    private fun tag(entry: String, name: String): String? {
        // The opening tag may carry attributes. The name goes into the pattern unescaped, so it
        // must be a plain word.
        val m = Regex("<tel:$name(?:\\s[^>]*)?>(.*?)</tel:$name>", RegexOption.DOT_MATCHES_ALL)
            .find(entry) ?: return null
        return unescape(m.groupValues[1]).trim().takeIf { it.isNotBlank() }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" comes out as "&lt;" and not as "<".
     */
    private fun unescape(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&#39;", "'").replace("&amp;", "&")
}
