package app.media

import androidx.core.app.ActivityCompat
import com.eldaza.apps.MainActivity
import java.lang.ref.WeakReference
import permissions.PermissionRationale

/**
 * Holds the activity weakly. Its result is handled under request code 4, which leads to picking a
 * contact.
 */
internal class ContactsPermissionRationale(target: MainActivity) : PermissionRationale {

    private val activityRef = WeakReference(target)

    /**
     * Requests the read contacts permissions on the target activity if it is not null.
     */
    override fun requestPermission() {
        activityRef.get()?.let {
            ActivityCompat.requestPermissions(
                it,
                contactsPermissions,
                4
            )
        }
    }
}
