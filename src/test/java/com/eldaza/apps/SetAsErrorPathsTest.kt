/*
 * Exercises the ways "set as" can fail. A raw resource that does not exist must reset the
 * selection and the download state. A download whose context reference is gone must finish without
 * a crash. Refused write-settings access must leave the default ringtone null with no toast. On
 * API 28, a refused or explained storage permission must lead to the denied dialog or back to the
 * request. choose() skips the options screen by selecting the sound and calling onUserAction on
 * the UI thread.
 */
package com.eldaza.apps

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.media.RingtoneManager
import android.os.Build
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bestappsfree.annoyingsoundsringtonesfree.R
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import model.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import ringtone.DownloadState
import ringtone.DownloadViewModel
import ringtone.SelectionState
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class SetAsErrorPathsTest : AppTest() {

    private fun choose(ringtone: Ringtone, action: SelectionState) = compose.runOnUiThread {
        activity.getMainViewModel().selectRingtone(ringtone)
        activity.onUserAction(action)
    }

    /** Runs the action as on a device below API 29. */
    private fun onApi28(action: () -> Unit) {
        // SDK_INT is saved so it can be put back.
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            action()
        } finally {
            // Restored in finally, so a failing action can't leave later tests seeing API 28.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun aFailedCopyShowsTheErrorAndStartsOver() {
        waitForText("Low tone")
        // No raw resource is named no_such_sound, so the copy fails.
        choose(Ringtone(title = "Lost", rawName = "no_such_sound"), SelectionState.RINGTONE)
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast())
        assertEquals(SelectionState.NONE, activity.getMainViewModel().selectionState)
        // The failure returns DownloadViewModel to IDLE, so a new copy can start.
        assertEquals(DownloadState.IDLE, ViewModelProvider(activity)[DownloadViewModel::class.java].state.value)
    }

    @Test
    fun aCopyThatOutlivesTheActivityEndsWithoutACrash() {
        waitForText("Low tone")
        val download = ViewModelProvider(activity)[DownloadViewModel::class.java]
        // Clearing the weak reference makes the copy finish as if the activity were already gone.
        ReflectionHelpers.getField<WeakReference<*>>(download, "contextRef").clear()
        choose(Ringtone(title = "Low tone", rawName = "tone_low"), SelectionState.RINGTONE)
        // an uncaught failure in the view model's scope fails the test
        runUntil { download.viewModelScope.coroutineContext[Job]!!.children.none() }
        // The copy still reaches SUCCESS without the context.
        assertEquals(DownloadState.SUCCESS, download.state.value)
    }

    @Test
    fun withoutWriteSettingsAccessTheDefaultIsLeftUnchanged() {
        allowWriteSettings(false)
        openOptions("Low tone")
        compose.onNodeWithText("Set as ringtone").performClick()
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Cancelling the settings screen while access is still refused must not set anything.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun belowApi29ARefusedStoragePermissionShowsTheDeniedDialog() {
        waitForText("Low tone")
        onApi28 {
            choose(Ringtone(title = "Low tone", rawName = "tone_low"), SelectionState.RINGTONE)
            // Code 0 is the storage request on API 28, answered with a refusal.
            assertEquals(0, answerPermissionRequest(granted = false))
        }
        // Checked after SDK_INT is restored, since the dialog is already showing.
        assertEquals(app.getString(R.string.permission_storage_denied), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun belowApi29TheRationaleLeadsBackToTheRequest() {
        waitForText("Low tone")
        // With a rationale due, the app shows its explanation instead of requesting at once.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        onApi28 { choose(Ringtone(title = "Low tone", rawName = "tone_low"), SelectionState.RINGTONE) }
        // No request is started until the user confirms the rationale.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        val rationale = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_storage_rationale), shadowOf(rationale).message)
        compose.runOnUiThread { rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        // Confirming leads to the same request, code 0.
        assertEquals(0, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }
}
