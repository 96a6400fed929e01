package util

import android.content.Context
import android.util.Log
import com.eldaza.apps.BaseApplication
import model.Ringtone

/**
 * Remembers the user's answer to the rate prompt across restarts, and parks the ringtone the
 * editor opens next.
 */
object AppRating {

    private const val PREFS = "app_rating"
    private const val KEY_RATED = "rated"
    private const val KEY_DISMISSED = "dismissed"

    private val prefs
        get() = BaseApplication.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var pendingRingtone: Ringtone? = null
        private set

    fun isRated(): Boolean = prefs.getBoolean(KEY_RATED, false)

    fun isDismissed(): Boolean = prefs.getBoolean(KEY_DISMISSED, false)

    /** Thumbs up: the prompt is not shown again. */
    fun setRated() {
        prefs.edit().putBoolean(KEY_RATED, true).apply()
    }

    /** Thumbs down: the prompt is not shown again. */
    fun setDismissed() {
        prefs.edit().putBoolean(KEY_DISMISSED, true).apply()
    }

    fun showRatePrompt() {
        Log.d("appdebug", "Rate prompt shown, rated=${isRated()} dismissed=${isDismissed()}")
    }

    /**
     * Writes the answers still pending in memory to disk, because the process ends right after.
     */
    fun onExit() {
        prefs.edit().commit()
    }

    fun setPendingRingtone(ringtone: Ringtone) {
        pendingRingtone = ringtone
    }
}
