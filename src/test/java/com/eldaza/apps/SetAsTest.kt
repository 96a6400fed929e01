/*
 * Sets "Low tone" as ringtone, notification or alarm sound through the options screen, and checks
 * where the copy lands in MediaStore and what the system default becomes. setAs first refuses
 * write-settings access, so the app opens the settings screen with the request code for that
 * option (7, 6 or 5). It then allows access and returns a result. It expects exactly one saved
 * row. The ringtone test also checks that a second choice reuses the stored URI and makes no new
 * copy.
 */
package com.eldaza.apps

import android.app.Activity
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ringtone.RingtonePlayerViewModel

@RunWith(RobolectricTestRunner::class)
class SetAsTest : AppTest() {

    /**
     * Chooses the option for "Low tone" while the app may not write settings, and allows it on
     * the settings screen; returns the folder the sound was saved to.
     */
    private fun setAs(option: String, requestCode: Int): String {
        // Starting refused forces the trip through the settings screen, whose request code is
        // checked.
        allowWriteSettings(false)
        openOptions("Low tone")
        compose.onNodeWithText(option).performClick()
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.action)
        assertEquals(requestCode, settings.requestCode)
        allowWriteSettings(true)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        idle()
        // single() fails unless exactly one audio row was inserted.
        return savedFolders().single()
    }

    /**
     * One RELATIVE_PATH per MediaStore audio row, in cursor order.
     */
    private fun savedFolders(): List<String> =
        app.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!
            .use { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    private fun default(type: Int): Uri? = RingtoneManager.getActualDefaultRingtoneUri(app, type)

    @Test
    fun tappingACardOpensItsOptions() {
        openOptions("Middle tone")
        listOf("Set as ringtone", "Set as contact ringtone", "Set as notification sound", "Set as alarm sound",
            "Set timer", "Set as widget", "Edit ringtone").forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals("Middle tone", activity.getMainViewModel().selectedRingtone.value!!.title)
    }

    @Test
    fun setAsRingtoneSavesTheSoundOnceAndSetsIt() {
        // The ringtone copy goes under Ringtones/<package>/, and the request code is 7.
        assertEquals("Ringtones/${app.packageName}/", setAs("Set as ringtone", 7))
        val saved = activity.getMainViewModel().selectedRingtone.value!!.ringtoneUri
        assertEquals(Uri.parse(saved), default(RingtoneManager.TYPE_RINGTONE))
        assertEquals("Done!", ShadowToast.getTextOfLatestToast())

        // the list reloads the stored URI; chosen again, the sound is set at once, without a copy
        val list = ViewModelProvider(activity.getMainViewModel().getNavController()!!.getBackStackEntry(RINGTONE_LIST))[RingtonePlayerViewModel::class.java]
        // Waits until the list has reloaded "Low tone" with the stored URI, so the second choice
        // sees it.
        runUntil { list.getRingtones().value!!.first { it.title == "Low tone" }.ringtoneUri == saved }
        compose.runOnUiThread { activity.getMainViewModel().getNavController()!!.popBackStack() }
        // Clears the earlier "Done!", so the next assertion can only match a new toast.
        ShadowToast.reset()
        openOptions("Low tone")
        compose.onNodeWithText("Set as ringtone").performClick()
        assertEquals("Done!", ShadowToast.getTextOfLatestToast())
        assertEquals(saved, activity.getMainViewModel().selectedRingtone.value!!.ringtoneUri)
        // Still one row: the second choice reused the saved URI.
        assertEquals(1, savedFolders().size)
    }

    @Test
    fun setAsNotificationSound() {
        assertEquals("Notifications/${app.packageName}/", setAs("Set as notification sound", 6))
        val saved = activity.getMainViewModel().selectedRingtone.value!!.notificationUri
        assertEquals(Uri.parse(saved), default(RingtoneManager.TYPE_NOTIFICATION))
    }

    @Test
    fun setAsAlarmSound() {
        assertEquals("Alarms/${app.packageName}/", setAs("Set as alarm sound", 5))
        val saved = activity.getMainViewModel().selectedRingtone.value!!.alarmUri
        assertEquals(Uri.parse(saved), default(RingtoneManager.TYPE_ALARM))
        // The alarm option shows its own message instead of "Done!".
        assertEquals("The sound was added to the alarm list", ShadowToast.getTextOfLatestToast())
    }
}
