/*
 * Tests the rate dialog that follows a successful "set as ringtone". Thumbs up marks the app as
 * rated and opens its store page. Thumbs down marks it as dismissed, and no later success shows
 * the dialog. "Not now" records neither, so the next success shows it again. succeed() selects a
 * sound that already has a ringtoneUri and sets it directly, skipping the options screen.
 */
package com.eldaza.apps

import android.content.Intent
import android.os.SystemClock
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import model.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.AppRating

@RunWith(RobolectricTestRunner::class)
class RateDialogTest : AppTest() {

    private fun dialogShown() = compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()

    /** A sound set as ringtone, directly: the success the rate prompt follows. */
    private fun succeed() = compose.runOnUiThread {
        // The ringtoneUri is already set, so no copy or permission step runs before the success.
        activity.getMainViewModel().selectRingtone(Ringtone(title = "Low tone", ringtoneUri = "content://media/external/audio/media/1"))
        activity.setAsRingtone()
    }

    /** Lets 3 s pass on the clock, or less if the dialog shows first. */
    private fun runUntilShownOrNot(): Boolean {
        // advanceUntil moves the clock 10 ms per step, so this deadline is about 300 steps.
        // advanceUntil's own 30 s real-time limit still applies.
        val end = SystemClock.uptimeMillis() + 3_000
        advanceUntil { dialogShown() || SystemClock.uptimeMillis() > end }
        compose.waitForIdle()
        return dialogShown()
    }

    @Test
    fun aSuccessOpensTheRateDialogAndThumbsUpOpensTheStorePage() {
        waitForText("Low tone")
        allowWriteSettings(true)
        openOptions("Low tone")
        compose.onNodeWithText("Set as ringtone").performClick()
        assertTrue(runUntilShownOrNot())
        // The store page opens as a plain started activity, not one started for a result.
        compose.onNodeWithContentDescription("thumb_up").performClick()

        assertTrue(AppRating.isRated())
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
        assertFalse(dialogShown())
    }

    @Test
    fun thumbsDownIsRememberedAndTheDialogStaysAway() {
        waitForText("Low tone")
        succeed()
        assertTrue(runUntilShownOrNot())
        compose.onNodeWithContentDescription("thumb_down").performClick()
        assertTrue(AppRating.isDismissed())
        assertFalse(dialogShown())
        succeed()
        // A full 3 s pass without the dialog, since isDismissed is remembered.
        assertFalse(runUntilShownOrNot())
    }

    @Test
    fun notNowClosesItAndItShowsAgainAfterTheNextSuccess() {
        waitForText("Low tone")
        succeed()
        assertTrue(runUntilShownOrNot())
        compose.onNodeWithText("Not now").performClick()
        assertFalse(dialogShown())
        // "Not now" sets neither flag, which lets the next success prompt again.
        assertFalse(AppRating.isRated() || AppRating.isDismissed())
        succeed()
        assertTrue(runUntilShownOrNot())
    }
}
