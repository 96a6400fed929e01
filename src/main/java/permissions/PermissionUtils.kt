/*
 * Each function spreads its vararg array with * into the matching PermissionsDispatcher call and
 * returns that call's answer unchanged. The import alias keeps the library's object apart from
 * this one, which has the same name.
 */
package permissions

import android.app.Activity
import android.content.Context
import permissions.dispatcher.PermissionUtils as DispatcherUtils

/**
 * The permission checks the app's helpers call, handed on to PermissionsDispatcher's utilities.
 */
object PermissionUtils {

    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        DispatcherUtils.hasSelfPermissions(context, *permissions)

    fun shouldShowRationale(activity: Activity, vararg permissions: String): Boolean =
        DispatcherUtils.shouldShowRequestPermissionRationale(activity, *permissions)

    fun allGranted(vararg grantResults: Int): Boolean =
        DispatcherUtils.verifyPermissions(*grantResults)
}
