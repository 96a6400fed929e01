package com.eldaza.apps

import android.app.Application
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
        RingtonesDB.getInstance(app).close()
        ReflectionHelpers.setStaticField(RingtonesDB::class.java, "instance", null)
    }

    /** Waits until the list shows the text. */
    fun waitForText(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Lets the main looper run what the app posted. */
    fun idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }
}
