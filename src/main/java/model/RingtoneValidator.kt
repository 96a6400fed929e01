package model

import android.content.Context
import android.net.Uri

object RingtoneValidator {

    /**
     * A ringtone's URI is valid when it opens and can be read; an empty or stale URI is not.
     */
    fun isValid(ringtone: Ringtone, uri: Uri, context: Context): Boolean =
        try {
            context.contentResolver.openInputStream(uri)?.use { it.read() >= 0 } ?: false
        } catch (ex: Exception) {
            false
        }
}
