/*
 * Launches the app under Robolectric and checks, once "Low tone" appears, that "Low tone", "Middle
 * tone" and "High tone" are all displayed.
 */
package com.eldaza.apps

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun launchShowsTheSeededRingtones() {
        waitForText("Low tone")
        listOf("Low tone", "Middle tone", "High tone").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
    }
}
