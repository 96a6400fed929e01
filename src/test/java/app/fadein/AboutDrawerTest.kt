/*
 * Robolectric UI test: once the ringtone list has loaded, a tap on the Menu icon opens the about
 * drawer, shown by its version text and four clickable guide sections, and a second tap closes it
 * again. waitForIdle after each click lets the drawer settle before the assertions run.
 */
package app.fadein

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.eldaza.apps.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutDrawerTest : AppTest() {

    @Test
    fun theMenuIconOpensTheAboutDrawerAndClosesIt() {
        waitForText("Low tone")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("v4.2").assertIsDisplayed()
        listOf("How to set an alarm sound", "How to use the widget", "Legal notice", "Privacy policy").forEach {
            // hasClickAction narrows the match to the tappable section rather than other nodes
            // with the same words.
            compose.onNode(hasText(it) and hasClickAction()).assertIsDisplayed()
        }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("v4.2").assertIsNotDisplayed()
    }
}
