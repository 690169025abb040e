/*
 * Moves backups between the app and files. build takes the home and the settings as they are, with
 * each widget tile reduced to its provider, since widget ids belong to one device. save writes the
 * text to the document the user picked and keeps a copy in the cache, which share hands to the share
 * menu through the FileProvider; cleanUp removes that copy on the next start.
 */
package com.syvefen.tchitchi.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.syvefen.tchitchi.App
import com.syvefen.tchitchi.data.AppWidgetTile
import com.syvefen.tchitchi.data.Tile
import java.io.File

object BackupIo {
    private const val AUTHORITY = "com.syvefen.tchitchi.files"
    private const val DIR = "backups"
    private const val NAME = "tchitchi-home.json"

    fun build(context: Context, app: App): LauncherBackup.Backup {
        val home = app.store.state.value
        fun Tile.portable(): Tile = if (this !is AppWidgetTile) this else copy(
            appWidgetId = -1,
            provider = provider.ifBlank { app.widgetManager.getAppWidgetInfo(appWidgetId)?.provider?.flattenToString() ?: "" },
        )
        return LauncherBackup.Backup(
            home = home.copy(
                tiles = home.tiles.map { it.portable() },
                morePages = home.morePages.map { p -> p.copy(tiles = p.tiles.map { it.portable() }) },
            ),
            settings = app.prefs.settings.value,
        )
    }

    /** False when the document could not be written. */
    fun save(context: Context, uri: Uri, text: String): Boolean = runCatching {
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
        File(context.cacheDir, DIR).apply { mkdirs() }.resolve(NAME).writeText(text)
    }.isSuccess

    /** Offers the last saved backup to the share menu, titled [title]. */
    fun share(context: Context, title: String) {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, File(File(context.cacheDir, DIR), NAME))
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun readText(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }

    fun cleanUp(context: Context) {
        File(context.cacheDir, DIR).deleteRecursively()
    }
}
