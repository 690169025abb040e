/*
 * Stand-in for the host's contacts and call-log providers, which Robolectric lacks. It holds the
 * rows given to it (insert through the ContentResolver) in an in-memory SQLite database and answers
 * what the launcher asks of the real ones: the call log (content://call_log/calls, with its limit
 * parameter, selections and deletes), contacts' phone rows (content://com.android.contacts/data/phones
 * and one row by id), a contact by id (contacts/<id>, with its lookup key) and the lookup of a number
 * (phone_lookup/<number>, matched as the host does, with PhoneNumberUtils.compare). Registered by
 * World for both authorities.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.telephony.PhoneNumberUtils

class PhoneProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, photo_uri TEXT, " +
                "type INTEGER, date INTEGER, duration INTEGER DEFAULT 0, presentation INTEGER DEFAULT 1, new INTEGER DEFAULT 1)"
        )
        // The columns of ContactsContract.CommonDataKinds.Phone: data1 the number, data2 its type, data3 its label.
        db.execSQL(
            "CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, " +
                "photo_uri TEXT, photo_thumb_uri TEXT, starred INTEGER DEFAULT 0, data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT)"
        )
        return true
    }

    private fun table(uri: Uri) = when {
        uri.authority == CallLog.AUTHORITY -> "calls"
        uri.pathSegments.firstOrNull() == "contacts" -> CONTACTS
        else -> "phones"
    }

    /** A row id at the end of the path (data/phones/7, calls/7, contacts/7) narrows the selection to that row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        return ("_id = ?" + if (selection.isNullOrBlank()) "" else " AND ($selection)") to arrayOf(id.toString(), *args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        if (uri.pathSegments.firstOrNull() == "phone_lookup") return lookUp(uri.lastPathSegment.orEmpty(), projection)
        val limit = uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY)
        val (sel, selArgs) = where(uri, selection, args)
        return db.query(table(uri), projection, sel, selArgs, null, null, sort, limit)
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    /** The contacts whose number is the same as [number], in PhoneLookup's columns. */
    private fun lookUp(number: String, projection: Array<String>?): Cursor {
        val columns = projection ?: arrayOf("_id", "display_name", "photo_uri", "number")
        val out = MatrixCursor(columns)
        db.rawQuery("SELECT contact_id AS _id, display_name, photo_uri, photo_thumb_uri, starred, data1 AS number FROM phones", null).use { c ->
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(c.getString(c.getColumnIndexOrThrow("number")), number)) continue
                out.addRow(columns.map { c.getString(c.getColumnIndexOrThrow(it)) })
            }
        }
        return out
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert(table(uri), null, values)
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args)
        return db.delete(table(uri), sel, selArgs).also { if (it > 0) context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (sel, selArgs) = where(uri, selection, args)
        return db.update(table(uri), values, sel, selArgs).also { if (it > 0) context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun getType(uri: Uri): String? = null

    companion object {
        /** The contacts, one row each, in the columns of ContactsContract.Contacts; a lookup key is made from the id. */
        private const val CONTACTS = "(SELECT contact_id AS _id, display_name, photo_uri, photo_thumb_uri, starred, " +
            "'0r' || contact_id AS lookup FROM phones GROUP BY contact_id)"
    }
}
