/*
 * Gives implementers a default onError that prints the stack trace, shows the error_msg string as
 * a short toast through the application context, and records the throwable in Crashlytics.
 */
package ringtone

import android.widget.Toast
import com.eldaza.apps.BaseApplication
import com.bestappsfree.annoyingsoundsringtonesfree.R
import com.google.firebase.crashlytics.FirebaseCrashlytics

interface ErrorHandler {
    fun onError(exception: Throwable) {
        exception.printStackTrace()
        Toast.makeText(BaseApplication.context, BaseApplication.context.resources.getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
