package app.media

import androidx.core.app.ActivityCompat
import model.Ringtone
import com.eldaza.apps.MainActivity
import java.lang.ref.WeakReference
import permissions.PermissionCallback

/**
 * Holds the activity weakly. The code 1 result calls onGranted and then clears the pending
 * callback.
 */
internal class RingtonePermissionCallback(target: MainActivity, private val ringtone: Ringtone) :
    PermissionCallback  {

    private val activityRef = WeakReference(target)

    /**
     * Requests the write storage permissions on the target activity if it is not null.
     */
    override fun requestPermission() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(
                it,
                storageWritePermissions,
                1
            )
        }
    }
    /**
     * Calls the [editRingtone] method on the target activity if it is not null.
     */
    override fun onGranted() {
        // If the activity is gone, the grant does nothing.
        activityRef.get()?.apply {
            editRingtone(ringtone)
        }
    }

}
