/*
 * Stand-in base for the host's content providers: an in-memory SQLite database made from the
 * given schema, where a URI's first path segment names the table. It holds the rows inserted
 * into it and answers queries on them with the caller's projection, selection and order.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class RowsProvider(private val schema: List<String>) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        schema.forEach(db::execSQL)
        return true
    }

    /** A condition the URI itself puts on the rows, beyond the caller's selection. */
    protected open fun condition(uri: Uri): Pair<String, List<String>>? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val extra = condition(uri)
        val where = listOfNotNull(extra?.first, selection).joinToString(" AND ") { "($it)" }.ifEmpty { null }
        val all = (extra?.second.orEmpty() + args.orEmpty()).toTypedArray()
        return db.query(uri.pathSegments.first(), projection, where, all, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(uri.pathSegments.first(), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(uri.pathSegments.first(), values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete(uri.pathSegments.first(), selection, args)

    override fun getType(uri: Uri): String? = null
}
