/*
 * Robolectric tests of the ringtone list screen. They cover the bundled sounds with one native ad
 * slot, a search that narrows by title regardless of case, playback states that change after a
 * tap, and a player that is released and rebuilt with the activity's lifecycle. Playback state is
 * read straight from the RingtonePlayerViewModel on the list's navigation back-stack entry, not
 * from the UI.
 */
package app.fadein

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import app.media.PlaybackState
import com.eldaza.apps.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ringtone.RingtonePlayerViewModel

@RunWith(RobolectricTestRunner::class)
class RingtoneListTest : AppTest() {

    /**
     * A card is a clickable node holding the name; its first clickable child is the area that
     * starts playback.
     */
    private fun playArea(name: String) =
        compose.onNode(hasText(name) and hasClickAction()).onChildren().filter(hasClickAction())[0]

    /**
     * Taking the view model from the RINGTONE_LIST back-stack entry gives the same instance the
     * screen uses, because ViewModelProvider returns the one already stored there.
     */
    private fun playerViewModel(): RingtonePlayerViewModel {
        val entry = activity.getMainViewModel().getNavController()!!.getBackStackEntry("RINGTONE_LIST")
        return ViewModelProvider(entry)[RingtonePlayerViewModel::class.java]
    }

    private fun stateOf(title: String) = playerViewModel().getRingtones().value!!.first { it.title == title }.state

    @Test
    fun listShowsEveryBundledSoundWithTheAdBeforeTheFourth() {
        waitForText("Low tone")
        val list = compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Low tone")))
        listOf("Low tone", "Middle tone", "High tone", "Top tone", "Beep").forEach {
            list.performScrollToNode(hasText(it))
            compose.onNodeWithText(it).assertExists()
        }
        // Scrolling to this tag fails unless an ad with index 3 exists; indexes 0 to 2 must not
        // appear at all.
        list.performScrollToNode(hasTestTag("native_ad_index_3"))
        (0..2).forEach { compose.onAllNodes(hasTestTag("native_ad_index_$it")).assertCountEquals(0) }
    }

    @Test
    fun searchNarrowsTheListAndBackShowsItAll() {
        waitForText("Low tone")
        // the search action is the top bar's one button without a label
        val unlabelled = SemanticsMatcher("unlabelled") { !it.config.contains(SemanticsProperties.ContentDescription) }
        // A node counts as part of the top bar when it is laid out and its bottom lies above 64
        // dp, converted to pixels with the node's density; the first unlabelled clickable node
        // there is clicked.
        compose.onAllNodes(hasClickAction() and unlabelled).filter(
            SemanticsMatcher("in the top bar") { !it.boundsInRoot.isEmpty && it.boundsInRoot.bottom < 64 * it.layoutInfo.density.density }
        )[0].performClick()
        compose.onNode(hasSetTextAction()).performTextInput("HIGH")
        compose.waitForIdle()
        compose.onNodeWithText("High tone").assertExists()
        compose.onAllNodes(hasText("Low tone")).assertCountEquals(0)

        // Back closes the search, so the whole list returns and no text field is left.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Low tone")
        compose.onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test
    fun tappingACardPlaysItsSoundUntilItEnds() {
        waitForText("Low tone")
        playArea("Low tone").performClick()
        // Each runUntil waits for the next state in turn: the tapped sound goes LOADING, then
        // PLAYING, then STOPPED once it has played out, while another card stays STOPPED.
        runUntil { stateOf("Low tone") == PlaybackState.LOADING }
        runUntil { stateOf("Low tone") == PlaybackState.PLAYING }
        assertEquals(PlaybackState.STOPPED, stateOf("High tone"))
        runUntil { stateOf("Low tone") == PlaybackState.STOPPED }
    }

    @Test
    fun thePlayerFollowsTheScreensLifecycle() {
        waitForText("Low tone")
        assertFalse(playerViewModel().isReleased())
        val viewModel = playerViewModel()
        // CREATED stops the activity, which releases the player. The same view model instance is
        // kept so that its state can be checked again after RESUMED rebuilds the player.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(viewModel.isReleased())
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertFalse(viewModel.isReleased())
    }
}
