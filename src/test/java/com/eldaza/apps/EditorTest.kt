/*
 * Opens the ringtone editor on "Low tone", or on other files, and checks its view model and
 * waveform view. Covered are the status text, moving the selection ends, playing, zooming, saving
 * into the options screen, stopping updates on back, refusing a too-small selection, an unreadable
 * file and an uploaded MP3. Each test waits, through the base class, until the editor route is
 * current and processing has ended before it reads state.
 */
package com.eldaza.apps

import android.content.ContentValues
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bestappsfree.annoyingsoundsringtonesfree.R
import model.Ringtone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest : AppTest() {

    /**
     * Looked up on each use through the current EditViewModel. The !! fails if no waveform view is
     * attached yet.
     */
    private val waveform
        get() = editor().getWaveformView()!!

    @Test
    fun theEditorShowsTheSoundAndItsControlsWork() {
        openEditor("Low tone")
        // The end time is computed after loading, so the waits in waitForEditor are not enough for
        // the title and status checks.
        runUntil { editor().getEndTimeText() != "00:00:00" }
        assertEquals("Low tone", editor().getTitleText())
        assertEquals("MP3, 32000 Hz, 48 kbps, 00:03:06 ", editor().getStatusText())
        // the sound is shorter than 10 seconds: all of it is selected
        val max = waveform.getMaxPos()
        // Loading selects the whole sound, 0 to getMaxPos().
        assertEquals(0 to max, waveform.getStart() to waveform.getEnd())
        assertEquals("00:03:06", editor().getSelectionDurationText())

        compose.onNodeWithContentDescription("Start right").performClick()
        compose.onNodeWithContentDescription("End left").performClick()
        // Each button moves its end by one position: start 0→1, end max→max−1.
        assertEquals(1 to max - 1, waveform.getStart() to waveform.getEnd())

        compose.onNodeWithText("Play").performClick()
        assertTrue(editor().isPlaying())

        // zooming in on a quarter of the sound makes it fill the view
        repeat(max * 3 / 4) { editor().moveEndLeft() }
        // Index 1 among the clickable nodes with an empty content description. It depends on the
        // on-screen order of those unlabelled buttons.
        compose.onAllNodes(hasClickAction() and hasContentDescription(""))[1].performClick()
        assertTrue(waveform.getMaxPos() > max)
    }

    @Test
    fun savingOpensTheOptionsOnTheEditedSound() {
        openEditor("Low tone")
        // Halves the selection, so the saved file is the trimmed sound.
        repeat(waveform.getMaxPos() / 2) { editor().moveEndLeft() }
        compose.onNodeWithText("Save").performClick()
        runUntil { activity.getMainViewModel().getNavController()!!.currentBackStackEntry?.destination?.route == RINGTONE_OPTIONS }
        val edited = activity.getMainViewModel().selectedRingtone.value!!
        assertTrue(edited.title.startsWith("Low tone_edited_"))
        assertTrue(activity.getMainViewModel().isPlaybackAllowed)
        // getUri() of an edited sound is a file URI, and its path is the written file.
        val file = File(Uri.parse(edited.getUri()).path!!)
        // an edited sound is not edited again, but can still go on the widget
        assertTrue(compose.onAllNodesWithText("Edit ringtone").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Set as widget").assertExists()

        // set as ringtone, the edited file is what is saved
        allowWriteSettings(true)
        compose.onNodeWithText("Set as ringtone").performClick()
        runUntil { ShadowToast.getTextOfLatestToast() == "Done!" }
        // The bytes stored under ringtoneUri must equal the edited file, so the trimmed sound is
        // what is saved, not the original.
        val saved = app.contentResolver.openInputStream(Uri.parse(edited.ringtoneUri))!!.use { it.readBytes() }
        assertTrue(saved.contentEquals(file.readBytes()))
    }

    @Test
    fun closingTheEditorStopsItsUpdates() {
        openEditor("Low tone")
        // Reads the private fields handler and updateRunnable by name, so renaming them breaks
        // this test.
        val handler = ReflectionHelpers.getField<Handler>(editor(), "handler")
        val updates = ReflectionHelpers.getField<Runnable>(editor(), "updateRunnable")
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        runUntil { activity.getMainViewModel().getNavController()!!.currentBackStackEntry?.destination?.route == RINGTONE_OPTIONS }
        // Runs what was posted during navigation, so a callback re-posted there would still show
        // up.
        idle()
        assertFalse(handler.hasCallbacks(updates))
    }

    @Test
    fun aSelectionTooSmallToSaveKeepsTheEditorOpen() {
        openEditor("Low tone")
        // Moves the end left by the full length, leaving no selection worth saving.
        repeat(waveform.getMaxPos()) { editor().moveEndLeft() }
        compose.onNodeWithText("Save").performClick()
        runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.too_small_error), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The too-small dialog does not navigate away.
        assertEquals(EDIT_RINGTONE, activity.getMainViewModel().getNavController()!!.currentBackStackEntry?.destination?.route)
    }

    @Test
    fun aFileOfAnotherTypeShowsTheError() {
        waitForText("Low tone")
        // A 2048-byte file with an .ogg name. The editor can't load it, so the generic error toast
        // is expected.
        val clip = File(app.cacheDir, "clip.ogg").apply { writeBytes(ByteArray(2048)) }
        val uri = Uri.fromFile(clip).toString()
        compose.runOnUiThread { activity.editRingtone(Ringtone(title = "Clip", locationFileSystem = uri, locationOriginal = uri)) }
        compose.waitForIdle()
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUploadedMp3OpensInTheEditorUnderItsName() {
        waitForText("Low tone")
        val song = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "My song.mp3")
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        })!!
        // Reads the raw resource from the source tree, which assumes the tests run with the module
        // as the working directory.
        app.contentResolver.openOutputStream(song)!!.use { it.write(File("src/main/res/raw/tone_top.mp3").readBytes()) }

        val unlabelled = SemanticsMatcher("unlabelled") { !it.config.contains(SemanticsProperties.ContentDescription) }
        // 64 dp converted to pixels, to skip the top bar's buttons.
        val belowTheTopBar = SemanticsMatcher("below the top bar") { it.boundsInRoot.top > 64 * it.layoutInfo.density.density }
        val outsideTheList = SemanticsMatcher("outside the list") { node ->
            generateSequence(node.parent) { it.parent }.none { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.ScrollBy) }
        }
        // The upload button has no label, so it is found by elimination: clickable, unlabelled,
        // below the top bar and inside no scrollable node.
        compose.onNode(hasClickAction() and unlabelled and belowTheTopBar and outsideTheList).performClick()
        // Code 3 is the request made before the audio picker is started.
        assertEquals(3, answerPermissionRequest(granted = true))
        val picker = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
        assertEquals("audio/mpeg", picker.intent.type)
        compose.runOnUiThread {
            org.robolectric.Shadows.shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(song))
        }
        waitForEditor()
        // The title is the display name without its ".mp3".
        assertEquals("My song", editor().getTitleText())
    }
}
