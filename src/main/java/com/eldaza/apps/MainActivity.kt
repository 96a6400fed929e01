/*
 * Hosts the Compose UI and carries out what the user chooses to do with the selected ringtone: set
 * it as the system ringtone, notification or alarm sound, assign it to a contact, schedule a
 * one-shot timer, show a widget dialog or open it for editing. A user action is stored as
 * selectionState in SelectedRingtoneViewModel, checked by isRingtoneValid, and then handed to
 * permission helpers from app.media or to a navigation route. The set* methods and
 * assignContactRingtone do the actual system write and end in showSuccessToast, which resets the
 * state to NONE. Results from the contact picker (request code 1001) and the exact-alarm settings
 * screen (1002) come back through onActivityResult, and failures are reported through showError.
 */
package com.eldaza.apps

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.net.toUri
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.eldaza.apps.data.RingtonesDB
import com.bestappsfree.annoyingsoundsringtonesfree.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.Ringtone
import model.RingtoneDao
import model.RingtoneValidator
import app.media.deferIntentUntilPermitted
import app.media.handleSettingsResult
import app.media.onRequestPermissionsResult
import app.media.requestAudioPermission
import app.media.requestContactsPermission
import app.media.requestReadWritePermission
import app.media.requestRingtonePermission
import app.media.requestSetAsAlarmSound
import app.media.requestSetAsNotificationSound
import app.media.requestSetAsRingtone
import app.media.requestStoragePermission
import permissions.dispatcher.PermissionRequest
import ringtone.DownloadViewModel
import ringtone.DownloadViewModelFactory
import ringtone.SelectedRingtoneViewModel
import ringtone.SelectionState
import startup.AppBootstrap
import theme.RB1Theme
import util.AppRating
import util.SystemDialogs

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so startDownload and the Compose tree must not touch
     * it earlier.
     */
    private lateinit var downloadViewModel: DownloadViewModel
    /**
     * Created lazily on first access through createViewModelFactory, so the saved-state factory is
     * bound to this activity and its application.
     */
    private val viewModel: SelectedRingtoneViewModel by viewModels { createViewModelFactory(this) }
    /**
     * Resolved during construction from BaseApplication.instance, so the application instance must
     * already be set when the activity is built.
     */
    private val ringtoneDao: RingtoneDao = RingtonesDB.getInstance(BaseApplication.instance).ringtoneDao()

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires; a cancelled pick arrives as a null uri, which saveUploadedFile ignores.
     */
    private val filePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            saveUploadedFile(this, uri)
        }

    /**
     * Both pick methods open the same content picker with the audio/mpeg MIME type; they differ
     * only in which permission flow leads to them.
     */
    fun pickAudioFileWithStorageAccess() {
        filePickerLauncher.launch("audio/mpeg") // Launch the picker for MP3 files
    }

    fun pickAudioFileWithAudioAccess() {
        filePickerLauncher.launch("audio/mpeg") // Launch the picker for MP3 files
    }

    /**
     * The picked contact returns to onActivityResult under request code 1001; a device with no
     * contact picker gets the generic error instead of a crash.
     */
    fun pickContact() {
        val contactPickerIntent = Intent(Intent.ACTION_PICK).apply {
            type = ContactsContract.Contacts.CONTENT_TYPE
        }

        try {
            startActivityForResult(contactPickerIntent, 1001)
        } catch (ex: ActivityNotFoundException) {
            showError(ex)
        }
    }

    /**
     * Called at the end of every successful action; the ALARM state gets its own message, and
     * every other state gets the generic one.
     */
    private fun showSuccessToast() {
        val message = when(getMainViewModel().selectionState) {
            SelectionState.ALARM ->
                resources.getString(R.string.sound_added_to_alarm_list)
            else ->
                resources.getString(R.string.complete)
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        // Reset selection mode once the action is done
        getMainViewModel().selectionState = SelectionState.NONE

        // Waits 2100 ms so the toast is seen first, then offers the rating dialog only if the user
        // has neither rated nor dismissed it.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(2100)
            if (canShowRateDialog()) {
                getMainViewModel().getNavController()?.navigate("RATE_DIALOG")
                AppRating.showRatePrompt()
            }
        }
    }

    /**
     * Replays the action stored in selectionState without running isRingtoneValid again; it is
     * called after the exact-alarm settings screen grants permission.
     */
    fun dispatchPendingAction() {
        when (getMainViewModel().selectionState) {
            SelectionState.RINGTONE ->
                requestSetAsRingtone()
            SelectionState.CONTACT_RINGTONE ->
                requestContactsPermission()
            SelectionState.NOTIFICATION ->
                requestSetAsNotificationSound()
            SelectionState.ALARM ->
                requestSetAsAlarmSound()
            SelectionState.TIMER ->
                getMainViewModel().getNavController()?.navigate("SET_TIMER_DIALOG")
            SelectionState.WIDGET ->
                getMainViewModel().getNavController()?.navigate("WIDGET_DIALOG")
            SelectionState.EDIT_RINGTONE -> {
                // Requires a selected ringtone with both locations set; a null selection or
                // location throws NullPointerException here, which nothing in this method catches.
                editRingtone(Ringtone(
                    title = getMainViewModel().selectedRingtone.value?.title ?: "MP3 Ringtones",
                    locationFileSystem = getMainViewModel().selectedRingtone.value!!.locationFileSystem!!,
                    locationOriginal = getMainViewModel().selectedRingtone.value!!.locationOriginal!!,
                ))
            }
            SelectionState.NONE -> {}
        }
    }

    /**
     * setActualDefaultRingtoneUri needs the system-settings write permission; if that is missing,
     * the thrown exception becomes the error toast through the catch.
     */
    fun setAsAlarmSound() {
        val context = BaseApplication.instance
        try {
            val ringtoneUri =
                Uri.parse(getMainViewModel().selectedRingtone.value?.alarmUri)
                    ?: throw Exception("ringtoneUri is null")

            RingtoneManager.setActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_ALARM,
                ringtoneUri,
            )

            showSuccessToast()
        }
        catch (ex: Exception) {
            showError(ex)
        }
    }

    /**
     * Same flow as setAsAlarmSound, but it reads notificationUri and writes the TYPE_NOTIFICATION
     * default.
     */
    fun setAsNotificationSound() {
        val context = BaseApplication.instance
        try {
            val ringtoneUri =
                Uri.parse(getMainViewModel().selectedRingtone.value?.notificationUri)
                    ?: throw Exception("ringtoneUri is null")

            // Set it as the notification sound
            RingtoneManager.setActualDefaultRingtoneUri(
                context,
                RingtoneManager.TYPE_NOTIFICATION,
                ringtoneUri,
            )

            // Show feedback to the user
            showSuccessToast()
        }
        catch (ex: Exception) {
            showError(ex)
        }
    }

    /**
     * Unlike the alarm and notification setters, the parse happens outside the try, and the raw
     * string is placed in the error message so the logged report shows which value failed.
     */
    fun setAsRingtone() {
        val ringtoneUriString = getMainViewModel().selectedRingtone.value?.ringtoneUri
        val ringtoneUri = Uri.parse(ringtoneUriString)
        if (ringtoneUri != null) {
            try {
                // Set it as the default ringtone
                RingtoneManager.setActualDefaultRingtoneUri(
                    BaseApplication.instance,
                    RingtoneManager.TYPE_RINGTONE,
                    ringtoneUri,
                )
                showSuccessToast()
            }
            catch (ex: Exception) {
                showError(ex)
            }
        }
        else {
            showError(Exception("ringtoneUri was null, ringtone location filesystem: $ringtoneUriString"))
        }
    }

    /**
     * Schedules a one-shot broadcast to MediaPlayerReceiver that plays alarmUri after the given
     * delay; a negative delay or an empty URI is rejected.
     */
    fun scheduleTimer(afterNoOfSeconds: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, exact alarms need a separate grant; without it the user is
            // offered the settings screen and nothing is scheduled, and the 1002 result later
            // calls dispatchPendingAction.
            if (!SystemDialogs.alarmManager(this).canScheduleExactAlarms()) {
                SystemDialogs.showRationale(
                    message = R.string.permission_exact_alarm_rationale,
                    activity = this
                ) {
                    openExactAlarmSettings(this)
                }
                return
            }
        }

        var mediaFile: String? = getMainViewModel().selectedRingtone.value?.alarmUri

        if (afterNoOfSeconds > -1 && mediaFile != null && mediaFile != "") {
            Log.d("appdebug", "Start timer in $afterNoOfSeconds sec")
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            val mediaIntent = Intent(this, MediaPlayerReceiver::class.java)
            mediaIntent.setAction("actionPlayTimer")
            mediaIntent.putExtra("extraRingtoneUri", mediaFile)
            // Wall-clock target for RTC_WAKEUP, for example 30 seconds gives the current time plus
            // 30000 ms; a value of 0 fires immediately.
            val timerMillis = System.currentTimeMillis() + afterNoOfSeconds * 1000
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                timerMillis,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 requires an explicit mutability flag. The fixed request code 200
                    // with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new timer replaces
                    // the previously scheduled one and updates its ringtone extra.
                    PendingIntent.getBroadcast(
                        this,
                        200,
                        mediaIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else {
                    PendingIntent.getBroadcast(
                        this,
                        200,
                        mediaIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            )
            Log.d("appdebug", "Setup exact alarm on ${Date(timerMillis)}")
            showSuccessToast()

        }
        else {
            showError(Exception("location is empty or null"))
        }
    }

    /**
     * Receives the intent returned by the contact picker through deferIntentUntilPermitted and
     * writes the selected ringtone URI into that contact's custom ringtone column.
     */
    fun assignContactRingtone(contactData: Intent?) {
        val context = BaseApplication.instance
        try {
            // Contact URI returned by the picker
            if (contactData == null) {
                throw Exception("contactData is null")
            }
            val data =
                contactData.data ?: throw Exception("contactData.data is null")
            // The query only confirms that the picked URI resolves to at least one row; the
            // columns are not read.
            val cursor =
                context.contentResolver.query(
                    data,
                    null,
                    null,
                    null,
                    null
                ) ?: throw Exception("cursor is empty")
            cursor.use {
                if (it.moveToFirst()) {
                    val ringtoneUri = Uri.parse(getMainViewModel().selectedRingtone.value?.ringtoneUri)
                        ?: throw Exception("ringtoneUri is null")

                    val values = ContentValues().apply {
                        put(
                            ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE,
                            ringtoneUri.toString()
                        )
                    }

                    // The update targets the same contact URI, and a result of zero rows counts as
                    // a failure so the user does not see a false success toast.
                    val count =
                        context.contentResolver.update(
                            data,
                            values,
                            null,
                            null
                        )
                    Log.d("appdebug", "$count contacts were updated")

                    if (count > 0) {
                        showSuccessToast()
                    } else {
                        throw Exception("Updated count <= 0")
                    }

                } else {
                    throw Exception("cursor is empty")
                }
            }
        } catch (ex: Exception) {
            showError(ex)
        }
    }

    fun startDownload() {
        downloadViewModel.startDownload()
    }

    fun getRingtoneDao(): RingtoneDao = ringtoneDao

    fun getMainViewModel(): SelectedRingtoneViewModel = viewModel

    /**
     * Both locations must be non-blank; the ringtone is parked in AppRating for the EDIT_RINGTONE
     * screen to read after navigation.
     */
    fun editRingtone(ringtone: Ringtone) {
        if (ringtone.locationFileSystem.isNullOrBlank() || ringtone.locationOriginal.isNullOrBlank()) {
            return showError(Exception("locationFileSystem or locationOriginal is blank!"))
        }

        AppRating.setPendingRingtone(ringtone)
        getMainViewModel().getNavController()?.navigate("EDIT_RINGTONE")
    }

    /**
     * Single failure sink for this class: it prints the stack trace, shows one generic message
     * whatever the cause, and records the exception in Crashlytics.
     */
    fun showError(exception: Throwable) {
        exception.printStackTrace()
        Toast.makeText(this, resources.getString(R.string.error_msg), Toast.LENGTH_SHORT).show()
        FirebaseCrashlytics.getInstance().recordException(exception)
    }

    /**
     * Each denied and never-ask-again callback below shows the same storage-denied text, including
     * the audio and contacts ones.
     */
    fun onStoragePermissionNeverAskAgain() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onStoragePermissionDenied() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onReadWriteStorageNeverAskAgain() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onReadWriteStorageDenied() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onAudioPermissionNeverAskAgain() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onAudioPermissionDenied() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onContactsPermissionNeverAskAgain() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onContactsPermissionDenied() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onWriteContactsNeverAskAgain() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    fun onWriteContactsDenied() {
        SystemDialogs.showDenied(R.string.permission_storage_denied, this)
    }

    /**
     * Each rationale callback below uses the storage rationale text and continues the pending
     * permission request only when the user confirms the dialog.
     */
    fun showStorageRationale(request: PermissionRequest) {
        SystemDialogs.showRationale(R.string.permission_storage_rationale, this) {
            request.proceed()
        }
    }

    fun showReadWriteStorageRationale(request: PermissionRequest) {
        SystemDialogs.showRationale(R.string.permission_storage_rationale, this) {
            request.proceed()
        }
    }

    fun showAudioRationale(request: PermissionRequest) {
        SystemDialogs.showRationale(R.string.permission_storage_rationale, this) {
            request.proceed()
        }
    }

    fun showContactsRationale(request: PermissionRequest) {
        SystemDialogs.showRationale(R.string.permission_storage_rationale, this) {
            request.proceed()
        }
    }

    fun showWriteContactsRationale(request: PermissionRequest) {
        SystemDialogs.showRationale(R.string.permission_storage_rationale, this) {
            request.proceed()
        }
    }

    /**
     * The state must be stored before validation, because isRingtoneValid reads selectionState to
     * decide which URI of the ringtone to check.
     */
    fun onUserAction(userAction: SelectionState) {
        getMainViewModel().selectionState = userAction
        when (userAction) {
            SelectionState.RINGTONE -> {
                if(isRingtoneValid()) requestSetAsRingtone()
            }
            SelectionState.CONTACT_RINGTONE -> {
                if(isRingtoneValid()) requestContactsPermission()
            }
            SelectionState.NOTIFICATION -> {
                if(isRingtoneValid()) requestSetAsNotificationSound()
            }
            SelectionState.ALARM -> {
                if(isRingtoneValid()) requestSetAsAlarmSound()
            }
            SelectionState.TIMER -> {
                if(isRingtoneValid()) getMainViewModel().getNavController()?.navigate("SET_TIMER_DIALOG")
            }
            SelectionState.WIDGET -> {
                if(isRingtoneValid()) getMainViewModel().getNavController()?.navigate("WIDGET_DIALOG")
            }
            SelectionState.EDIT_RINGTONE -> {
                if(isRingtoneValid()) editRingtone(Ringtone(
                    title = getMainViewModel().selectedRingtone.value?.title ?: "MP3 Ringtones",
                    locationFileSystem = getMainViewModel().selectedRingtone.value!!.locationFileSystem!!,
                    locationOriginal = getMainViewModel().selectedRingtone.value!!.locationOriginal!!,
                ))
            }
            SelectionState.NONE -> {}
        }
    }

    /**
     * Maps the current state to the URI that the action will use, for example ALARM and TIMER
     * check alarmUri, and WIDGET and EDIT_RINGTONE check locationFileSystem.
     */
    private fun isRingtoneValid(): Boolean {
        val ringtone = getMainViewModel().selectedRingtone.value
        if (ringtone == null) {
            showError(Exception("Can be used: ringtone is null"))
            return false
        }
        val isValid =
            when (getMainViewModel().selectionState) {
                    SelectionState.RINGTONE,
                    SelectionState.CONTACT_RINGTONE -> validateRingtone { it.ringtoneUri }
                    SelectionState.NOTIFICATION ->     validateRingtone { it.notificationUri }
                    SelectionState.ALARM,
                    SelectionState.TIMER ->            validateRingtone { it.alarmUri }
                    SelectionState.WIDGET,
                    SelectionState.EDIT_RINGTONE ->    validateRingtone { it.locationFileSystem }
                    SelectionState.NONE ->
                        false
                }
        if (isValid) {
            return true
        }
        else {
            // An invalid selection triggers a storage permission request instead of an error
            // toast, and returning false stops the caller's action for now.
            requestStoragePermission()
            return false
        }
    }

    /**
     * Returns false when nothing is selected or the chosen field is null; otherwise
     * RingtoneValidator decides, using the parsed URI and this activity.
     */
    private fun validateRingtone(pick: (Ringtone) -> String?): Boolean {
        val ringtone = getMainViewModel().selectedRingtone.value ?: return false
        return RingtoneValidator.isValid(ringtone, Uri.parse(pick(ringtone) ?: return false), this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate so the window is set up before any content
        // is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        val mainViewModel = getMainViewModel()

        // The download view model gets the selection view model through its factory, so both share
        // the same selected-ringtone state.
        val downloadViewModelFactory = DownloadViewModelFactory(this, mainViewModel)
        downloadViewModel = ViewModelProvider(this, downloadViewModelFactory)[DownloadViewModel::class.java]

        setContent {
            RB1Theme {
                RingtoneApp(this,
                    this::exitFromApp,
                    getMainViewModel(), downloadViewModel,
                    this::onFABClick)
            }
        }

        // Bootstrap runs after setContent, with setup called before start.
        AppBootstrap.setup(this)
        AppBootstrap.start(this)
    }

    /**
     * Lets AppRating record the exit and then ends the whole process, not just this activity.
     */
    private fun exitFromApp() {
        AppRating.onExit()
        kotlin.system.exitProcess(0)
    }

    /**
     * Returns the picked file's display name without its last extension, for example "song.mp3"
     * becomes "song" and "a.b.mp3" becomes "a.b". On any failure it falls back to
     * "TopMobileRingtone".
     */
    private fun getDisplayName(uri: Uri): String {
        var displayName = "TopMobileRingtone"
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            try {
                cursor.moveToFirst()
                val nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                displayName = cursor.getString(nameIndex).substringBeforeLast('.')
            }
            catch (ex: Exception) {
                ex.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
            finally {
                cursor.close()
            }
        }
        return displayName
    }

    /**
     * On Android 13 and later it uses the audio permission flow; earlier versions use the
     * read/write storage flow.
     */
    private fun onFABClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestAudioPermission()
        }
        else {
            requestReadWritePermission()
        }
    }

    private fun canShowRateDialog(): Boolean =
        !AppRating.isRated() && !AppRating.isDismissed()

    /**
     * The two-argument call resolves to the app.media extension, which receives the result after
     * the framework has handled it.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every request code, before the 1001 and 1002 cases are checked.
        handleSettingsResult(requestCode)
        when (requestCode) {
            1001 -> {
                // A cancelled contact pick clears the CONTACT_RINGTONE state so no action is left
                // pending.
                if (resultCode == RESULT_OK) {
                    deferIntentUntilPermitted(data)
                }
                else {
                    getMainViewModel().selectionState = SelectionState.NONE
                }
            }
            1002 -> {
                // Returning from the exact-alarm screen replays the stored action only if the
                // grant is now present; otherwise the state is left as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (SystemDialogs.alarmManager(this).canScheduleExactAlarms()) {
                        dispatchPendingAction()
                    }
                }
            }
        }

    }

    companion object {

        /**
         * Passes the activity as the SavedStateRegistryOwner so the view model can get a
         * SavedStateHandle.
         */
        private fun createViewModelFactory(main: MainActivity) =
            SavedStateViewModelFactory(main.application, main)

        private fun saveUploadedFile(main: MainActivity, uri: Uri?) {
            uri ?: return
            try {
                // Create an internal file to store the uploaded file
                val file = File(
                    main.filesDir,
                    "user_uploaded_file.mp3"
                )

                // Open input stream from uri and copy to the file
                main.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } }

                val title = main.getDisplayName(uri)
                val originalStringUri: String =
                    Uri.fromFile(file).toString()

                main.requestRingtonePermission(
                    Ringtone(
                        title = title,
                        locationOriginal = originalStringUri,
                        locationFileSystem = originalStringUri,
                    ),
                )
            } catch (ex: Exception) {
                main.showError(ex)
            }
        }


        /**
         * Opens the per-app exact-alarm permission screen; its result comes back to
         * onActivityResult as request code 1002.
         */
        private fun openExactAlarmSettings(main: MainActivity) {
            main.startActivityForResult(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    "package:${main.packageName}".toUri()
                ),
                1002
            )
        }

    }

}
