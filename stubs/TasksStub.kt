/*
 * Stand-in for the OpenTasks app's provider (authority org.dmfs.tasks): it holds the task lists
 * and tasks given to it, and takes the tasks the launcher inserts. A task's status defaults to
 * 0, "needs action", as in OpenTasks.
 */
package stubs

class TasksStub : RowsProvider(
    listOf(
        "CREATE TABLE tasklists (_id INTEGER PRIMARY KEY, list_name TEXT)",
        "CREATE TABLE tasks (_id INTEGER PRIMARY KEY, list_id INTEGER, title TEXT, status INTEGER NOT NULL DEFAULT 0)",
    ),
)
