/*
 * Builds a plain-text send intent and starts it inside an untitled system chooser;
 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
 */
package util

import android.content.Context
import android.content.Intent

object ShareHelper {

    /**
     * Opens the system share sheet with the text.
     */
    fun shareText(text: String, context: Context) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
