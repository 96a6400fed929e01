package util

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes
import com.bestappsfree.annoyingsoundsringtonesfree.R

object SystemDialogs {

    fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Says why a permission is needed; only the positive answer goes on to [onProceed].
     */
    fun showRationale(@StringRes message: Int, activity: Activity, onProceed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.continue_to) { _, _ -> onProceed() }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /**
     * Says that a permission was refused, so the action cannot go on.
     */
    fun showDenied(@StringRes message: Int, activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.alert_ok_button, null)
            .show()
    }
}
