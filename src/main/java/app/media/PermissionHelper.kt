/*
 * Drives every runtime permission and write-settings flow for MainActivity. Each request function
 * checks whether access is already held, then either runs the action directly, shows a rationale
 * object, or asks the system with a numeric request code. onRequestPermissionsResult and
 * handleSettingsResult dispatch on those same codes to run the granted action or a denial handler.
 * Flows that need an argument after the grant, a Ringtone or an Intent, park a callback in
 * file-level state until their result arrives.
 */
package app.media

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import model.Ringtone
import com.eldaza.apps.MainActivity
import permissions.PermissionCallback
import permissions.PermissionUtils

/**
 * Pending callbacks, run once the requested permission
 * (write storage for a ringtone, write contacts for an intent)
 * has been granted
 */
private var pendingRingtoneCallback: PermissionCallback? = null
/**
 * Both are set just before a request is made and cleared after results for codes 1 and 8, whatever
 * the outcome, so a later result cannot rerun them; a newer request overwrites an older pending
 * callback.
 */
private var pendingIntentCallback: PermissionCallback? = null

/**
 * Used with request code 0 by requestStoragePermission and StoragePermissionRationale.
 */
internal val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * Same contents as storagePermissions, but used only with code 1 by the ringtone flow and
 * RingtonePermissionCallback.
 */
internal val storageWritePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * Both permissions must be granted for code 2 to count as granted, since allGranted checks every
 * result.
 */
internal val storageReadWritePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * Used with code 3 by requestAudioPermission and AudioPermissionRationale.
 */
internal val audioPermissions = arrayOf(
    Manifest.permission.READ_MEDIA_AUDIO
)

/**
 * Used with code 4 by requestContactsPermission and ContactsPermissionRationale.
 */
internal val contactsPermissions = arrayOf(
    Manifest.permission.READ_CONTACTS
)

/**
 * All three settings arrays hold only WRITE_SETTINGS, and each check also accepts
 * Settings.System.canWrite.
 */
private val alarmSettingsPermissions = arrayOf(
    Manifest.permission.WRITE_SETTINGS
)
private val notificationSettingsPermissions = arrayOf(
    Manifest.permission.WRITE_SETTINGS
)
private val ringtoneSettingsPermissions = arrayOf(
    Manifest.permission.WRITE_SETTINGS
)

/**
 * Used with code 8 by deferIntentUntilPermitted and IntentRetryCallback.
 */
internal val writeContactsPermissions = arrayOf(
    Manifest.permission.WRITE_CONTACTS
)

/**
 * Initiates the relevant request storage permission method based on the Android version being
 * used.
 */
fun MainActivity.requestStoragePermission() {
    // On API levels above P the download starts without any check, so code 0 is only requested on
    // P and below.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        startDownload()
    } else {
        if (PermissionUtils.hasPermissions(
                this,
                *storagePermissions
            )
        ) {
            startDownload()
        } else {
            // The rationale object issues the code 0 request itself if the user proceeds.
            if (PermissionUtils.shouldShowRationale(
                    this,
                    *storagePermissions
                )
            ) {
                showStorageRationale(
                    StoragePermissionRationale(
                        this
                    )
                )
            } else {
                // The result comes back to onRequestPermissionsResult as code 0.
                ActivityCompat.requestPermissions(
                    this,
                    storagePermissions,
                    0
                )
            }
        }
    }
}

/**
 * Initiates the relevant request write ringtone permission method based on the Android version
 * being used.
 */
fun MainActivity.requestRingtonePermission(ringtone: Ringtone) {
    // Same version split as the storage flow: above P the ringtone is edited without a permission
    // check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        editRingtone(ringtone)
    } else {
        if (PermissionUtils.hasPermissions(
                this,
                *storageWritePermissions
            )
        ) {
            editRingtone(ringtone)
        } else {
            // Stored before branching, so a code 1 result finds it on both the rationale path and
            // the direct request path.
            pendingRingtoneCallback = RingtonePermissionCallback(this, ringtone)
            if (PermissionUtils.shouldShowRationale(
                    this,
                    *storageWritePermissions
                )
            ) {
                pendingRingtoneCallback?.let { showStorageRationale(it) }
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    storageWritePermissions,
                    1
                )
            }
        }
    }
}

/**
 * Handles the result of the write settings screen
 */
fun MainActivity.handleSettingsResult(requestCode: Int) {
    // The settings screen reports no grant, so each code rechecks access before applying the
    // sound; codes 5, 6 and 7 match the requestSetAs functions, and other codes are ignored.
    when (requestCode) {
        5 -> if (PermissionUtils.hasPermissions(
                this,
                *alarmSettingsPermissions
            ) || Settings.System.canWrite(this)
        ) {
            setAsAlarmSound()
        }
        6 -> if (PermissionUtils.hasPermissions(
                this,
                *notificationSettingsPermissions
            ) || Settings.System.canWrite(this)
        ) {
            setAsNotificationSound()
        }
        7 -> if (PermissionUtils.hasPermissions(
                this,
                *ringtoneSettingsPermissions
            ) || Settings.System.canWrite(this)
        ) {
            setAsRingtone()
        }
    }
}

/**
 * Handles request permission result
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Each branch follows one pattern: if every result is granted, the action runs; if the system
    // would no longer show a rationale, the never-ask-again handler runs; otherwise the plain
    // denial handler runs.
    when (requestCode) {
        0 -> if (PermissionUtils.allGranted(*grantResults)) {
            startDownload()
        } else if (!PermissionUtils.shouldShowRationale(
                this,
                *storagePermissions
            )
        ) {
            onStoragePermissionNeverAskAgain()
        } else {
            onStoragePermissionDenied()
        }

        // The ringtone to edit comes from the pending callback, not from this call.
        1 -> {
            if (PermissionUtils.allGranted(*grantResults)) {
                pendingRingtoneCallback?.onGranted()
            } else if (!PermissionUtils.shouldShowRationale(
                    this,
                    *storageWritePermissions
                )
            ) {
                onStoragePermissionNeverAskAgain()
            } else {
                onStoragePermissionDenied()
            }

            // Cleared after every code 1 result, so a second grant does not edit the same ringtone
            // again.
            pendingRingtoneCallback = null
        }

        // Code 2 comes from requestReadWritePermission or ReadWriteStorageRationale.
        2 -> if (PermissionUtils.allGranted(*grantResults)) {
            pickAudioFileWithStorageAccess()
        } else if (!PermissionUtils.shouldShowRationale(
                this,
                *storageReadWritePermissions
            )
        ) {
            onReadWriteStorageNeverAskAgain()
        } else {
            onReadWriteStorageDenied()
        }

        // Code 3 comes from requestAudioPermission or AudioPermissionRationale.
        3 -> if (PermissionUtils.allGranted(*grantResults)) {
            pickAudioFileWithAudioAccess()
        } else if (!PermissionUtils.shouldShowRationale(
                this,
                *audioPermissions
            )
        ) {
            onAudioPermissionNeverAskAgain()
        } else {
            onAudioPermissionDenied()
        }

        // Code 4 comes from requestContactsPermission or ContactsPermissionRationale.
        4 -> if (PermissionUtils.allGranted(*grantResults)) {
            pickContact()
        } else if (!PermissionUtils.shouldShowRationale(
                this,
                *contactsPermissions
            )
        ) {
            onContactsPermissionNeverAskAgain()
        } else {
            onContactsPermissionDenied()
        }
        // The intent to replay is held by the pending callback set in deferIntentUntilPermitted.
        8 -> {
            if (PermissionUtils.allGranted(*grantResults)) {
                pendingIntentCallback?.onGranted()
            } else if (!PermissionUtils.shouldShowRationale(
                    this,
                    *writeContactsPermissions
                )
            ) {
                onWriteContactsNeverAskAgain()
            } else {
                onWriteContactsDenied()
            }

            // Cleared on every outcome, so only a fresh deferIntentUntilPermitted call can queue
            // another intent.
            pendingIntentCallback = null
        }
        else -> {}
    }
}

/**
 * Initiates the request read audio permission method.
 */
fun MainActivity.requestAudioPermission() {
        // Unlike the storage flows, there is no API level branch, so the audio check runs on every
        // version.
        if (PermissionUtils.hasPermissions(
                this,
                *audioPermissions
            )
        ) {
            pickAudioFileWithAudioAccess()
        } else {
            if (PermissionUtils.shouldShowRationale(
                    this,
                    *audioPermissions
                )
            ) {
                showAudioRationale(AudioPermissionRationale(this))
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    audioPermissions,
                    3
                )
            }
        }
}
/**
 * Initiates the relevant request read write audio permission method based on the Android version being
 * used.
 */
fun MainActivity.requestReadWritePermission() {
    // Above P the picker opens without a check, so code 2 is only requested on P and below.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
        pickAudioFileWithStorageAccess()
    } else {
        if (PermissionUtils.hasPermissions(
                this,
                *storageReadWritePermissions
            )
        ) {
            pickAudioFileWithStorageAccess()
        } else {
            if (PermissionUtils.shouldShowRationale(
                    this,
                    *storageReadWritePermissions
                )
            ) {
                showReadWriteStorageRationale(ReadWriteStorageRationale(this))
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    storageReadWritePermissions,
                    2
                )
            }
        }
    }
}
/**
 * Initiates the request read contacts permission method.
 */
fun MainActivity.requestContactsPermission() {
        // Like the audio flow, this check runs on every API level.
        if (PermissionUtils.hasPermissions(
                this,
                *contactsPermissions
            )
        ) {
            pickContact()
        } else {
            if (PermissionUtils.shouldShowRationale(
                    this,
                    *contactsPermissions
                )
            ) {
                showContactsRationale(ContactsPermissionRationale(this))
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    contactsPermissions,
                    4
                )
            }
        }
}

/**
 * Opens the write settings screen unless the app may already modify system settings,
 * in which case the sound is set directly.
 */
fun MainActivity.requestSetAsAlarmSound() {
    // The screen opens only when both checks fail; if either hasPermissions or canWrite is true,
    // the sound is set at once.
    if (!PermissionUtils.hasPermissions(
            this,
            *alarmSettingsPermissions
        ) && !Settings.System.canWrite(this)
    ) {
        val intent =
            Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:$packageName")
            )
        // The result comes back to handleSettingsResult as code 5.
        startActivityForResult(intent, 5)
    } else {
        setAsAlarmSound()
    }
}
/**
 * Same flow as the alarm variant, but uses code 6 and sets the notification sound.
 */
fun MainActivity.requestSetAsNotificationSound() {
    if (!PermissionUtils.hasPermissions(
            this,
            *notificationSettingsPermissions
        ) && !Settings.System.canWrite(this)
    ) {
        val intent =
            Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:$packageName")
            )
        startActivityForResult(intent, 6)
    } else {
        setAsNotificationSound()
    }
}
/**
 * Same flow as the alarm variant, but uses code 7 and sets the ringtone.
 */
fun MainActivity.requestSetAsRingtone() {
    if (!PermissionUtils.hasPermissions(
            this,
            *ringtoneSettingsPermissions
        ) && !Settings.System.canWrite(this)
    ) {
        val intent =
            Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:$packageName")
            )
        startActivityForResult(intent, 7)
    } else {
        setAsRingtone()
    }
}
/**
 * Initiates the request write contacts permission method, deferring the intent until it is granted.
 */
fun MainActivity.deferIntentUntilPermitted(intent: Intent?) {
    // With write access already held, the intent is handled at once and nothing is queued.
    if (PermissionUtils.hasPermissions(
            this,
            *writeContactsPermissions
        )
    ) {
        assignContactRingtone(intent)
    } else {
        // Queued before branching, so a code 8 result can replay this intent on both the rationale
        // path and the direct request path.
        pendingIntentCallback =
            IntentRetryCallback(this, intent)
        if (PermissionUtils.shouldShowRationale(
                this,
                *writeContactsPermissions
            )
        ) {
            pendingIntentCallback?.let { showWriteContactsRationale(it) }
        } else {
            ActivityCompat.requestPermissions(
                this,
                writeContactsPermissions,
                8
            )
        }
    }
}
