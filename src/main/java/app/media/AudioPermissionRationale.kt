package app.media

import androidx.core.app.ActivityCompat
import com.eldaza.apps.MainActivity
import java.lang.ref.WeakReference
import permissions.PermissionRationale

/**
 * Holds the activity weakly. Its result is handled under request code 3, which leads to picking a
 * file with audio access.
 */
internal class AudioPermissionRationale(target: MainActivity) : PermissionRationale {


    private val activityRef = WeakReference(target)

    /**
     * Requests the audio read permissions on the target activity if it is not null.
     */
    override fun requestPermission() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(
                it,
                audioPermissions,
                3
            )
        }
    }

}
