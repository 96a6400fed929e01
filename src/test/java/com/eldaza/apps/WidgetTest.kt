/*
 * Places a ringtone widget through the AppWidgetManager shadow and chooses "High tone" for it from
 * the options. It then dismisses the how-to dialog with CONTINUE, presses the widget's play view
 * and checks that the player is playing that ringtone's file.
 */
package com.eldaza.apps

import android.appwidget.AppWidgetManager
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bestappsfree.annoyingsoundsringtonesfree.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WidgetTest : AppTest() {

    @Test
    fun theWidgetPlaysTheSoundChosenForIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(RingtoneWidget::class.java, R.layout.ringtone_widget)

        openOptions("High tone")
        compose.onNodeWithText("Set as widget").performClick()
        runUntil { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("How to use the widget") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText("CONTINUE") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(isDialog()).fetchSemanticsNodes().size)

        // The click goes to the view the shadow inflated for the widget, not to the Compose
        // screen.
        widgets.getViewFor(widget).findViewById<android.view.View>(R.id.widget_play)!!.performClick()
        idle()
        val sound = activity.getMainViewModel().selectedRingtone.value!!.locationFileSystem!!
        val player = shadowOf(MediaPlayerReceiver.player!!)
        assertTrue(player.isReallyPlaying)
        // The player's source must equal the one built from the selected ringtone's
        // locationFileSystem URI, so another ringtone's sound would fail here.
        assertEquals(DataSource.toDataSource(app, Uri.parse(sound)), player.dataSource)
    }
}
