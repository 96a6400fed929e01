package app.media

import androidx.core.app.ActivityCompat
import com.eldaza.apps.MainActivity
import java.lang.ref.WeakReference
import permissions.PermissionRationale

/**
 * Holds the activity weakly. Its result is handled under request code 2, which leads to picking a
 * file with storage access.
 */
internal class ReadWriteStorageRationale(target: MainActivity) : PermissionRationale {

    private val activityRef = WeakReference(target)

    /**
     * Requests the storage permissions on the target activity if it is not null.
     */
    override fun requestPermission() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(
                it,
                storageReadWritePermissions,
                2
            )
        }
    }
}
