/*
 * Checks that back on the ringtone list ends the process with status 0 and that the rating answer
 * is written to disk first. ExitTrap turns System.exit into an exception, so the test process
 * survives, and the finally block removes it again. The test then reads the SharedPreferences XML
 * file directly, as a new process would.
 */
package com.eldaza.apps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.AppRating
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class ExitTest : AppTest() {

    /** Turns the process's exit into an exception that carries its status. */
    private class ExitTrap : SecurityManager() {
        /**
         * Carries the exit status out of checkExit, so the test can assert it.
         */
        class Exit(val status: Int) : SecurityException()

        override fun checkExit(status: Int) = throw Exit(status)
        /**
         * Left empty so that installing the manager, and every other check, passes.
         */
        override fun checkPermission(perm: Permission) {}
    }

    @Test
    @Suppress("DEPRECATION")
    fun backOnTheListKeepsTheAnswersAndEndsTheProcess() {
        waitForText("Low tone")
        AppRating.setRated()
        var exit: ExitTrap.Exit? = null
        System.setSecurityManager(ExitTrap())
        try {
            compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        } catch (trapped: ExitTrap.Exit) {
            exit = trapped
        } finally {
            // Removed in every case, so later tests can exit and reflect normally.
            System.setSecurityManager(null)
        }
        assertEquals(0, exit!!.status)
        // onExit ran first: the answer is on disk, where a new process reads it
        val prefs = File(app.dataDir, "shared_prefs/app_rating.xml")
        assertTrue(prefs.readText().contains("<boolean name=\"rated\" value=\"true\" />"))
    }
}
