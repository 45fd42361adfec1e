// Stands in for the system's media provider (authority "media"): MediaStore rows kept in memory,
// each one's file at <external storage>/<RELATIVE_PATH>/<DISPLAY_NAME>. It serves insert, query
// (selections of "column=?" joined by AND), update, delete and openFile.
package org.privaza.app.platform

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class HostMediaProvider : ContentProvider() {
    private class Row(val collection: String, val values: ContentValues, val file: File)

    private val rows = mutableMapOf<Long, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    /** The collection path of [uri] without a trailing row id, and that id if present. */
    private fun split(uri: Uri): Pair<String, Long?> {
        val id = uri.lastPathSegment?.toLongOrNull()
        val path = if (id != null) uri.path!!.substringBeforeLast('/') else uri.path!!
        return path to id
    }

    private fun rowsOf(uri: Uri, selection: String?, args: Array<out String>?): List<Pair<Long, Row>> {
        val (collection, id) = split(uri)
        val terms = selection?.split(" AND ")?.map { it.substringBefore('=').trim() }.orEmpty()
        return rows.entries.filter { (rowId, row) ->
            row.collection == collection && (id == null || id == rowId) &&
                terms.withIndex().all { (i, column) -> row.values.getAsString(column) == args?.getOrNull(i) }
        }.map { it.key to it.value }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val name = row.getAsString(MediaColumns.DISPLAY_NAME) ?: throw IllegalArgumentException("No display name")
        val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty())
        val id = nextId++
        row.put(MediaColumns.OWNER_PACKAGE_NAME, callingPackage ?: context!!.packageName)
        rows[id] = Row(split(uri).first, row, File(dir, name))
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)
        return MatrixCursor(columns).apply {
            rowsOf(uri, selection, selectionArgs).forEach { (id, row) ->
                addRow(columns.map { column ->
                    when (column) {
                        MediaColumns._ID -> id
                        MediaColumns.SIZE -> row.file.length()
                        else -> row.values.get(column)
                    }
                })
            }
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val matches = rowsOf(uri, selection, selectionArgs)
        matches.forEach { (_, row) -> values?.let(row.values::putAll) }
        return matches.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val matches = rowsOf(uri, selection, selectionArgs)
        matches.forEach { (id, row) ->
            row.file.delete()
            rows.remove(id)
        }
        return matches.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) { rowsOf(uri, null, null).singleOrNull()?.second }
            ?: throw FileNotFoundException("No media row for $uri")
        row.file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }

    override fun getType(uri: Uri): String? =
        synchronized(this) { rowsOf(uri, null, null).singleOrNull()?.second?.values?.getAsString(MediaColumns.MIME_TYPE) }
}
