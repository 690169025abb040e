/*
 * Lets the user pick a phone entry from the contacts provider, then turns the returned URI into a
 * name, number and optional photo copy. Photos are stored in a contacts folder under filesDir and
 * named after the tile id. forget removes the photo that a ContactTile names. Calling goes through
 * Calls, and canCall checks the CALL_PHONE permission.
 */
package com.syvefen.tchitchi.widgets

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import com.syvefen.tchitchi.data.ContactTile
import com.syvefen.tchitchi.phone.Calls
import java.io.File

object Contacts {

    /**
     * Creates the folder on every access, so callers never need a setup step before writing to a
     * photoFile path.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "contacts").apply { mkdirs() }

    fun photoFile(context: Context, name: String): File = File(dir(context), name)

    fun pickIntent(): Intent =
        Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)

    data class Picked(val name: String, val number: String, val photo: String)

    /** Resolves a picked contact: its name, its number, and (best-effort) a local
     *  copy of its photo written under [tileId]. Null if nothing could be read or
     *  the number is empty. */
    fun read(context: Context, picked: Uri, tileId: String): Picked? {
        val row = runCatching {
            context.contentResolver.query(
                picked,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ),
                null, null, null,
            )?.use { c ->
                if (!c.moveToFirst()) return@use null
                // Columns come back in projection order: 0 is the name, 1 the number, 2 the full
                // photo URI and 3 the thumbnail URI. Any of them may be null.
                listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
            }
        }.getOrNull() ?: return null

        val number = row[1]?.trim().orEmpty()
        if (number.isEmpty()) return null

        // Copy the avatar into app-private storage, trying the full photo first,
        // then the thumbnail.
        var photo = ""
        for (uri in listOfNotNull(row[2], row[3])) {
            // Both attempts write the same tileId.jpg, so a later pick for the same tile
            // overwrites the earlier photo.
            val out = photoFile(context, "$tileId.jpg")
            val ok = runCatching {
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                } ?: return@runCatching false
                // A zero-length copy counts as a failure, so it is deleted and the thumbnail is
                // tried next.
                out.length() > 0
            }.getOrDefault(false)
            if (ok) { photo = out.name; break }
            out.delete()
        }

        // A blank name falls back to the number, so a contact with no display name and number 555
        // gets the name 555.
        return Picked(row[0]?.trim().orEmpty().ifEmpty { number }, number, photo)
    }

    fun canCall(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /** Places the call through [Calls]. */
    fun call(context: Context, number: String) {
        Calls.place(context, number)
    }

    fun forget(context: Context, tile: ContactTile) {
        if (tile.photo.isNotEmpty()) photoFile(context, tile.photo).delete()
    }
}
