package fb

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import model.Ringtone
import ringtone.SelectionState

object MediaStoreHelper {

    /**
     * The audio entry saved before under this relative path and display name, or null when there
     * is none; the caller creates the new entry itself.
     */
    fun findOrCreateUri(relativePath: String, displayName: String, context: Context): Uri? {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        context.contentResolver.query(
            collection,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH} IN (?, ?) AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
            // MediaStore keeps relative paths with a trailing slash
            arrayOf(relativePath, "$relativePath/", displayName),
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return Uri.withAppendedPath(collection, cursor.getLong(0).toString())
            }
        }
        return null
    }

    fun deleteUri(uri: Uri, context: Context): Boolean =
        context.contentResolver.delete(uri, null, null) > 0

    /**
     * Below API 29: the file is already in the public folder, so the media scanner adds it to the
     * library; its entry is then marked for the chosen use.
     */
    fun addToLibrary(
        path: String,
        ringtone: Ringtone,
        context: Context,
        selectionState: SelectionState,
        onSuccess: (Uri) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf("audio/mpeg")) { _, uri ->
            if (uri == null) {
                onError(Exception("The media scanner did not add $path"))
                return@scanFile
            }
            try {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.TITLE, ringtone.title)
                    put(
                        MediaStore.Audio.Media.IS_RINGTONE,
                        selectionState == SelectionState.RINGTONE || selectionState == SelectionState.CONTACT_RINGTONE
                            || selectionState == SelectionState.WIDGET
                    )
                    put(MediaStore.Audio.Media.IS_NOTIFICATION, selectionState == SelectionState.NOTIFICATION)
                    put(MediaStore.Audio.Media.IS_ALARM, selectionState == SelectionState.ALARM || selectionState == SelectionState.TIMER)
                }
                context.contentResolver.update(uri, values, null, null)
                onSuccess(uri)
            } catch (ex: Exception) {
                onError(ex)
            }
        }
    }
}
