package app.media

import android.content.Intent
import androidx.core.app.ActivityCompat
import com.eldaza.apps.MainActivity
import java.lang.ref.WeakReference
import permissions.PermissionCallback

/**
 * Holds the activity weakly and keeps the possibly null intent until the code 8 result arrives.
 */
internal class IntentRetryCallback(target: MainActivity, private val intent: Intent?) : PermissionCallback {

    private val activityRef = WeakReference(target)

    /**
     * Requests the write contacts permissions on the target activity if it is not null.
     */
    override fun requestPermission() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(
                it,
                writeContactsPermissions,
                8
            )
        }
    }

    /**
     * Calls the [assignContactRingtone] method on the target activity if it is not null.
     */
    override fun onGranted() {
        // If the activity is gone, the grant does nothing.
        activityRef.get()?.apply {
            assignContactRingtone(this@IntentRetryCallback.intent)
        }
    }
}
