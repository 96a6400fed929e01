package permissions

/**
 * A permission request that also carries what runs once the permission has been granted.
 */
interface PermissionCallback : PermissionRationale {
    fun onGranted()
}
