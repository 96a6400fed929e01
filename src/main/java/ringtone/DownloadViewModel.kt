/*
 * Copies the selected ringtone's audio into the shared audio library and reports progress through
 * a StateFlow of DownloadState. startDownload sets LOADING and picks a public media folder from
 * the selection state. From API 29 it inserts a pending MediaStore row and streams the audio into
 * it; below that it writes a file under the public directory and passes it to
 * MediaStoreHelper.addToLibrary, along with the success and error callbacks.
 * onRingtoneAddedToLibrarySuccess stores the new URI on the shared ringtone and sets SUCCESS.
 * onError resets the selection and returns the state to IDLE.
 */
package ringtone

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldaza.apps.BaseApplication
import com.eldaza.apps.MainActivity
import fb.MediaStoreHelper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.RingtoneValidator

/**
 * sharedViewModel supplies the selection state, the selected ringtone and the playback flag, which
 * together decide the target folder, the library flags and the audio source.
 */
class DownloadViewModel(context: Context,
                        val sharedViewModel : SelectedRingtoneViewModel) : ViewModel(),
    ErrorHandler {
    /**
     * Held weakly; the DAO insert and the pending-action dispatch are skipped once it is collected
     * or when it is not a MainActivity.
     */
    private val contextRef = WeakReference(context)
    /**
     * Starts at IDLE; startDownload moves it to LOADING, the success path to SUCCESS and onError
     * back to IDLE.
     */
    private val _state = MutableStateFlow(DownloadState.IDLE)
    val state: StateFlow<DownloadState>
        get() = _state
    private var title = ""
    private var description = ""

    /**
     * Writes the library URI into the ringtone field that matches the current use, e.g. ALARM or
     * TIMER store it as alarmUri while WIDGET and EDIT_RINGTONE store it as locationFileSystem;
     * other states store nothing.
     */
    private fun onRingtoneAddedToLibrarySuccess(uri: Uri) {
        when (sharedViewModel.selectionState) {
            SelectionState.RINGTONE, SelectionState.CONTACT_RINGTONE -> {
                sharedViewModel.selectedRingtone.value?.ringtoneUri = uri.toString()
            }
            SelectionState.WIDGET, SelectionState.EDIT_RINGTONE -> {
                sharedViewModel.selectedRingtone.value?.locationFileSystem = uri.toString()
            }
            SelectionState.NOTIFICATION -> sharedViewModel.selectedRingtone.value?.notificationUri = uri.toString()
            SelectionState.ALARM, SelectionState.TIMER  -> {
                sharedViewModel.selectedRingtone.value?.alarmUri = uri.toString()
            }
            else ->  { }
        }

        // The insert runs on IO and only when playback is not allowed, and the !! requires the
        // selected ringtone to be non-null at that point.
        viewModelScope.launch(Dispatchers.IO) {
            if ( !sharedViewModel.isPlaybackAllowed ) {
                val dao = (contextRef.get() as? MainActivity)?.getRingtoneDao()
                dao?.insert( sharedViewModel.selectedRingtone.value!! )
            }

            withContext(Dispatchers.Main) {
                // Navigation state is read on Main; MainActivity's pending action is dispatched
                // only while the current destination route is RINGTONE_OPTIONS.
                val tag = sharedViewModel.getNavController()?.currentBackStackEntry?.destination?.route

                if (tag == "RINGTONE_OPTIONS") {
                    (contextRef.get() as? MainActivity)?.dispatchPendingAction()
                }

                Log.d("appdebug",  "Notifying observer: ringtone was updated - status & location")
            }


        }
        Log.d("appdebug",  "Started thread: ringtone was updated - status & location")
        // SUCCESS is set right after the coroutine is launched, so observers can see it before the
        // database insert or the pending action has run.
        _state.value = DownloadState.SUCCESS
    }


    /**
     * Expects a selected ringtone to be set; exceptions caught below go to onError and return, so
     * nothing runs after a failure.
     */
    fun startDownload() {
        _state.value = DownloadState.LOADING

        // The copy uses the application context; contextRef is only consulted on the success path.
        val context = BaseApplication.context

        val selectionState = sharedViewModel.selectionState
        val liveRingtone = sharedViewModel.selectedRingtone
        val ringtone = sharedViewModel.selectedRingtone.value

        Log.d("appdebug",  "Downloading ringtone ${ringtone?.title} from local uri...")

        // Maps the use to a standard public folder, e.g. NOTIFICATION goes to Notifications and
        // EDIT_RINGTONE to Music; unlisted states such as NONE fall back to Ringtones.
        val directory : String = when (selectionState) {
            SelectionState.RINGTONE, SelectionState.CONTACT_RINGTONE, SelectionState.WIDGET -> Environment.DIRECTORY_RINGTONES
            SelectionState.NOTIFICATION -> Environment.DIRECTORY_NOTIFICATIONS
            SelectionState.ALARM, SelectionState.TIMER -> Environment.DIRECTORY_ALARMS
            SelectionState.EDIT_RINGTONE -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_RINGTONES
        }

        // From API 29 the file is created through MediaStore with RELATIVE_PATH rather than
        // through a File path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            val resolver = context.contentResolver

            //if file already exists in library, delete it
            val existingFileUri = MediaStoreHelper.findOrCreateUri( "${directory}/${context.packageName}", "${liveRingtone.value?.title}.mp3", context )
            // Any URI returned for the same folder and title.mp3 is deleted before a new row is
            // inserted, so downloading the same title again replaces the earlier entry.
            if ( existingFileUri != null ) {
                MediaStoreHelper.deleteUri( uri = existingFileUri, context = context )
            }

            val contentValues = ContentValues().apply {

                put(MediaStore.MediaColumns.DISPLAY_NAME, liveRingtone.value?.title)
                put(MediaStore.MediaColumns.TITLE, liveRingtone.value?.title)

                // Exactly one of the three flags is true for each listed use; EDIT_RINGTONE and
                // unlisted states set all three to false.
                put(
                    MediaStore.Audio.Media.IS_RINGTONE,
                    selectionState == SelectionState.RINGTONE || selectionState == SelectionState.CONTACT_RINGTONE
                            || selectionState == SelectionState.WIDGET
                )
                put(
                    MediaStore.Audio.Media.IS_NOTIFICATION,
                    selectionState == SelectionState.NOTIFICATION
                )
                put(MediaStore.Audio.Media.IS_ALARM,
                    selectionState == SelectionState.ALARM || selectionState == SelectionState.TIMER)
                put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3"))
                // Puts the entry in a subfolder named after the package, e.g. Alarms/<package> for
                // an alarm.
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${directory}/${context.packageName}")

                // IS_PENDING is set to 1 to indicate that the file creation is not finished, which means other apps cannot see it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // Declared outside the try so the catch block can remove a row that was inserted
            // before the failure.
            var uri: Uri? = null
            try {
                uri = resolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)

                // Ensure the insertion was successful
                if (uri != null) {

                    // Equivalent to Java's OutputStream outStream = getContentResolver().openOutputStream(uri);
                    val outputStream: OutputStream? = resolver.openOutputStream(uri, "rwt")

                    if (outputStream != null) {
                        // The mode rwt opens the row for read-write access with truncation, so no
                        // old bytes remain.
                        outputStream.use { outStream ->
                            // Get the InputStream from the correct source: the local copy if available, else the raw resource
                            val inputStream: InputStream? =
                                if (sharedViewModel.isPlaybackAllowed
                                    && liveRingtone.value?.let { RingtoneValidator.isValid(it, Uri.parse(liveRingtone.value?.uriString), context) } == true) {
                                    context.contentResolver.openInputStream(Uri.parse(liveRingtone.value!!.uriString))
                                } else {
                                    // getIdentifier returns 0 for an unknown rawName, and
                                    // openRawResource then throws, which lands in the catch block
                                    // below.
                                    context.resources.openRawResource(
                                        context.resources.getIdentifier(
                                            liveRingtone.value?.rawName,
                                            "raw", context.packageName
                                        )
                                    )
                                }

                            inputStream.use { input ->
                                // Copy data from input stream to output stream
                                input?.copyTo(outStream)

                                // IS_PENDING is set to 0 to indicate that the file creation is finished, which means other apps can see it.
                                contentValues.clear()
                                // contentValues is reused: clearing it first makes the update
                                // change only IS_PENDING, which publishes the finished file.
                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                resolver.update(uri, contentValues, null, null)

                                // Success is reported inside the nested use blocks, before either
                                // stream is closed.
                                onRingtoneAddedToLibrarySuccess(uri)
                            }
                        }
                    }
                    else {
                        throw Exception("outputStream is null")
                    }
                }
                else {
                    throw Exception("URI of inserted file was null on devices with SDK >= 29 after resolver.insert")
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                // A pending entry left by a failed copy is deleted.
                uri?.let { resolver.delete(it, null, null) }
                // The message is wrapped so the report shows which branch failed; return ends
                // startDownload after onError has reset the state.
                onError(Exception("Exception while copying from RAW on devices with SDK >= 29 ->" + e.message))
                return
            }
        }
        else {
            try {
                //get folder via getExternalStoragePublicDirectory
                var destinationFile = File(Environment.getExternalStoragePublicDirectory(directory),context.packageName)
                destinationFile.mkdirs() // Create directories if they don't exist

                destinationFile = File(destinationFile, "${liveRingtone.value?.title}.mp3")

                //if file already exists in library, delete it
                if( destinationFile.exists() ) {
                    destinationFile.delete()
                }

                // Get the InputStream from the correct source: the local copy if available, else the raw resource
                val inputStream: InputStream? =
                    if (sharedViewModel.isPlaybackAllowed
                        && liveRingtone.value?.let { RingtoneValidator.isValid(it, Uri.parse(liveRingtone.value?.uriString), context) } == true) {
                        context.contentResolver.openInputStream(Uri.parse(liveRingtone.value!!.uriString))
                    } else {
                        context.resources.openRawResource(
                            context.resources.getIdentifier(
                                liveRingtone.value?.rawName,
                                "raw", context.packageName
                            )
                        )
                    }

                // use closes both streams before the file is handed to MediaStoreHelper.
                inputStream?.use { input ->
                    FileOutputStream(destinationFile).use { fos ->
                        input.copyTo(fos)
                    }
                }

                // Registration in the library and the choice between the two callbacks are left to
                // MediaStoreHelper, which also receives the selection state.
                MediaStoreHelper.addToLibrary(destinationFile.absolutePath, liveRingtone.value!!, BaseApplication.context, selectionState, ::onRingtoneAddedToLibrarySuccess, ::onError)
            }
            catch (e: Exception) {
                e.printStackTrace()
                onError(Exception("Exception while copying from RAW on devices with SDK < 29 ->" + e.message))
                return
            }

        }
    }

    /**
     * Runs the ErrorHandler default first (stack trace, toast, crash report), then clears the
     * selection to NONE and puts the state back to IDLE.
     */
    override fun onError(exception: Throwable) {
        super.onError(exception)
        sharedViewModel.selectionState = SelectionState.NONE
        _state.value = DownloadState.IDLE
    }

    override fun onCleared() {
        super.onCleared()
    }
}
