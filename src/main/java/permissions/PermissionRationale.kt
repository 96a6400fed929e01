package permissions

import permissions.dispatcher.PermissionRequest

/**
 * A permission request that can be asked again once the user has read why it is needed.
 */
interface PermissionRationale : PermissionRequest {

    fun requestPermission()

    override fun proceed() {
        requestPermission()
    }

    /**
     * The user closed the rationale; the permission is not asked for again.
     */
    override fun cancel() {}
}
