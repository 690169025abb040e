/*
 * The task app behind the tasks tile: OpenTasks, through its content provider (authority
 * org.dmfs.tasks, its TaskLists and Tasks tables, columns read by name). It tells whether the app
 * is installed and may be read, reads the lists and a list's open tasks, inserts a task, and hands
 * a title to the app's own editor when it cannot be inserted.
 */
package com.syvefen.tchitchi.widgets

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

class TaskSource(private val context: Context) {

    /** One of the task app's lists. */
    data class TaskList(val id: Long, val title: String)

    fun installed(): Boolean = context.packageManager.resolveContentProvider(AUTHORITY, 0) != null

    fun granted(): Boolean = PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun lists(): List<TaskList> =
        context.contentResolver.query(LISTS, arrayOf(ID, LIST_NAME), null, null, "$LIST_NAME ASC")?.use { c ->
            val id = c.getColumnIndexOrThrow(ID)
            val name = c.getColumnIndexOrThrow(LIST_NAME)
            buildList { while (c.moveToNext()) add(TaskList(c.getLong(id), c.getString(name).orEmpty())) }
        }.orEmpty()

    /** The titles of [listId]'s tasks that are neither completed nor cancelled. */
    fun openTasks(listId: Long): List<String> =
        context.contentResolver.query(
            TASKS, arrayOf(TITLE), "$LIST_ID = ? AND $STATUS < ?",
            arrayOf(listId.toString(), STATUS_COMPLETED.toString()), null,
        )?.use { c ->
            val title = c.getColumnIndexOrThrow(TITLE)
            buildList { while (c.moveToNext()) add(c.getString(title).orEmpty()) }
        }.orEmpty()

    /** Adds a task titled [title] to [listId]; true when the provider took it. */
    fun insert(listId: Long, title: String): Boolean {
        val values = ContentValues().apply {
            put(LIST_ID, listId)
            put(TITLE, title)
        }
        return context.contentResolver.insert(TASKS, values) != null
    }

    /** Opens the task app's editor with [title]. */
    fun newTaskInApp(title: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(PACKAGE)
            .putExtra(Intent.EXTRA_TEXT, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    companion object {
        const val PACKAGE = "org.dmfs.tasks"
        const val AUTHORITY = "org.dmfs.tasks"
        val PERMISSIONS = arrayOf("org.dmfs.permission.READ_TASKS", "org.dmfs.permission.WRITE_TASKS")
        val LISTS: Uri = Uri.parse("content://$AUTHORITY/tasklists")
        val TASKS: Uri = Uri.parse("content://$AUTHORITY/tasks")
        /** Where the task app is installed from. */
        val STORE: Uri = Uri.parse("market://details?id=$PACKAGE")

        private const val ID = "_id"
        private const val LIST_NAME = "list_name"
        private const val LIST_ID = "list_id"
        private const val TITLE = "title"
        private const val STATUS = "status"
        private const val STATUS_COMPLETED = 2
    }
}
