// Stand-in for the device's media provider under Robolectric, which has none: audio entries in a
// table, each one's content in a file on disk. It keeps the columns the app writes and queries.
package device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File

class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private lateinit var root: File

    override fun onCreate(): Boolean {
        root = File(context!!.filesDir, "media-store")
        db = SQLiteDatabase.create(null)
        // Only these columns exist, so values or a projection naming another MediaStore column,
        // such as SIZE or DURATION, makes SQLite throw, whereas the real provider has those
        // columns.
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT, " +
                "relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, " +
                "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, _data TEXT)"
        )
        return true
    }

    /**
     * Like the real provider, a display name without extension gets the one of its MIME type, and
     * a relative path ends with a slash.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE)
        var name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "audio"
        val extension = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        if (!name.contains('.') && extension != null) name = "$name.$extension"
        val path = (row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Music").trimEnd('/') + "/"
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, path)
        val file = File(root, path + name)
        file.parentFile!!.mkdirs()
        file.createNewFile()
        row.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        // The target URI is not read: every insert lands in this audio table and gets an external
        // audio URI, whatever collection it was made on.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("audio", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (where, args) = scoped(uri, selection, selectionArgs)
        return db.query("audio", projection, where, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scoped(uri, selection, selectionArgs)
        return db.update("audio", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = scoped(uri, selection, selectionArgs)
        db.query("audio", arrayOf(MediaStore.MediaColumns.DATA), where, args, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("audio", where, args)
    }

    override fun getType(uri: Uri): String? =
        db.query("audio", arrayOf(MediaStore.MediaColumns.MIME_TYPE), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = db.query("audio", arrayOf(MediaStore.MediaColumns.DATA), "_id = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw java.io.FileNotFoundException("No entry for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** An item URI narrows the selection to its row. */
    private fun scoped(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to selectionArgs?.map { it }?.toTypedArray()
        val where = if (selection.isNullOrEmpty()) "_id = ?" else "($selection) AND _id = ?"
        return where to ((selectionArgs?.toList() ?: emptyList()) + id.toString()).toTypedArray()
    }
}
