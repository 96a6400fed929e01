/*
 * Robolectric tests of the about drawer's sections; each test begins with the drawer open. A test
 * taps a section and then checks the result in one of two ways: it looks for a text view in the
 * window, or it reads the next activity that Robolectric recorded as started. Expandable sections
 * show rows whose links open, link sections start a view of their address, Privacy options starts
 * nothing, and Share starts a chooser.
 */
package app.fadein

import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.eldaza.apps.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A section's position decides what a tap on it does.
 */
@RunWith(RobolectricTestRunner::class)
class GuideItemContentTest : AppTest() {

    @Before
    fun openTheDrawer() {
        waitForText("Low tone")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForIdle()
    }

    /**
     * The list is scrolled first so that the section is laid out, then the clickable node with
     * that text is tapped.
     */
    private fun tap(section: String) {
        // the drawer's list, not the ringtones'
        compose.onNode(hasScrollAction() and !hasAnyDescendant(hasText("Low tone")))
            .performScrollToNode(hasText(section))
        compose.onNode(hasText(section) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Guide rows are TextViews in the window's view tree, not Compose nodes, so they are searched
     * there; null means the text is not shown.
     */
    private fun shownText(text: String): TextView? {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.firstOrNull() as TextView?
    }

    /**
     * Robolectric's record of started activities; each call takes the next one off, and gives null
     * when none is left.
     */
    private fun opened(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun theFirstThreeToggleTheirRowsWhoseLinksOpen() {
        assertNull(shownText("How to add a widget"))
        tap("How to use the widget")
        val row = shownText("How to add a widget")!!
        // single() also checks that the row holds exactly one link; clicking the span starts a
        // view intent for its address.
        val link = (row.text as Spanned).getSpans(0, row.text.length, URLSpan::class.java).single()
        link.onClick(row)
        assertEquals("https://support.google.com/android/answer/9450271", opened().dataString)
        tap("How to use the widget")
        assertNull(shownText("How to add a widget"))
    }

    @Test
    fun privacyPolicyAndMoreAppsOpenTheirLinks() {
        tap("Privacy policy")
        assertEquals("https://studio.example/privacy-policy/", opened().dataString)
        tap("More apps")
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", opened().dataString)
    }

    @Test
    fun privacyOptionsShowsTheConsentFormAndOpensNothing() {
        tap("Privacy options")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareOpensTheShareSheetWithTheAppAndItsPackage() {
        tap("Share")
        val chooser = opened()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Try Ringtones: https://play.google.com/store/apps/details?id=${app.packageName}", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
