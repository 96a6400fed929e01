/*
 * Runs the timer flow from a ringtone's options under Robolectric and checks the outcome through
 * the AlarmManager shadow. Each test sets exact-alarm access first, then opens the timer dialog.
 * Confirming schedules one alarm about 15 seconds ahead that carries the selected sound, and "Not
 * now" schedules nothing. Without access, the app opens the system settings for result and shows
 * the dialog again once access is granted.
 */
package com.eldaza.apps

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimerTest : AppTest() {

    private val alarms
        get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * "Set timer" also names the options entry that opens the dialog, so the match is limited to
     * clickable nodes inside a dialog.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /** Saves "Low tone" for the timer and waits for the timer dialog. */
    private fun openTimerDialog() {
        openOptions("Low tone")
        compose.onNodeWithText("Set timer").performClick()
        runUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun confirmingSchedulesOneAlarmThatPlaysTheSavedSound() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        openTimerDialog()
        // This is read before the click, so a trigger 15 000 ms after the click lies 15 000 to 16
        // 000 ms after this value, which leaves up to a second for the click itself.
        val before = System.currentTimeMillis()
        inDialog("Set timer").performClick()

        // single() fails the test if no alarm or more than one alarm was scheduled.
        val alarm = alarms.scheduledAlarms.single()
        // the picker shows "15 sec" and is confirmed as it is
        assertTrue(alarm.triggerAtTime - before in 15_000L..16_000L)
        val timer = shadowOf(alarm.operation)
        assertEquals(200, timer.requestCode)
        assertEquals("actionPlayTimer", timer.savedIntent.action)
        val sound = activity.getMainViewModel().selectedRingtone.value!!.alarmUri
        assertEquals(sound, timer.savedIntent.getStringExtra("extraRingtoneUri"))
        assertEquals("Done!", ShadowToast.getTextOfLatestToast())

        // Firing sends the alarm's PendingIntent, and idling lets the receiver run before the
        // player is read.
        alarms.fireAlarm(alarm)
        idle()
        assertTrue(MediaPlayerReceiver.player!!.isPlaying)
    }

    @Test
    fun notNowSchedulesNothing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        openTimerDialog()
        inDialog("Not now").performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(isDialog()).fetchSemanticsNodes().size)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun withoutExactAlarmAccessTheSettingsLeadBackToTheDialog() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        openTimerDialog()
        inDialog("Set timer").performClick()
        // The exact-alarm rationale is a platform AlertDialog, not a Compose node, so it is found
        // through the dialog shadow and its button is pressed on the UI thread.
        val rationale = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        compose.runOnUiThread { rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.intent.action)
        assertEquals(1002, settings.requestCode)
        assertNull(alarms.peekNextScheduledAlarm())

        // Granting access and then handing the settings result back to the activity is what brings
        // the timer dialog up again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        compose.runOnUiThread { shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null) }
        runUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        inDialog("Set timer").assertExists()
    }
}
