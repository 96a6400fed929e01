package data

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

object FileHelper {

    /**
     * Copies what the URI points at into the app's cache as "<name>.<extension>", the extension
     * taken from the URI's MIME type, else from its last path segment, so that the copy can be
     * read by file name. A source without either gives a name without extension.
     */
    fun copyToTemp(uri: Uri, name: String, context: Context): File {
        val fromType = context.contentResolver.getType(uri)?.let {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
        }
        val extension = fromType ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
        val file = File(context.cacheDir, if (extension != null) "$name.$extension" else name)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Cannot open $uri")
        input.use { source ->
            file.outputStream().use { source.copyTo(it) }
        }
        return file
    }
}
