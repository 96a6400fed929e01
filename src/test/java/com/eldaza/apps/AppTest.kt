package com.eldaza.apps

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.eldaza.apps.data.RingtonesDB
import device.Device
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * MainActivity launched as the device would, with the device's providers and decoder installed.
 * The database instance is static, so each test closes it and starts from a new one.
 */
abstract class AppTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val app: Application
        get() = ApplicationProvider.getApplicationContext()

    val activity: MainActivity
        get() = compose.activity

    @Before
    fun installDevice() {
        Device.install(app)
    }

    @After
    fun closeDatabase() {
        resetDatabase(app)
    }

    /** Waits until the list shows the text. */
    fun waitForText(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Lets the main looper run what the app posted. */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** [advanceUntil], then lets the UI settle. */
    fun runUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        advanceUntil(timeoutMs, condition)
        compose.waitForIdle()
    }
}

/**
 * Moves the clock on in small steps, so that the player's own thread keeps up, until the
 * condition holds; fails after timeoutMs of real time.
 */
fun advanceUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** The database instance is static: close it, so that the next test opens its own. */
fun resetDatabase(context: android.content.Context) {
    RingtonesDB.getInstance(context).close()
    ReflectionHelpers.setStaticField(RingtonesDB::class.java, "instance", null)
}
