package com.eldaza.apps

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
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
import ringtone.EditViewModel
import java.time.Duration

/**
 * MainActivity launched as the device would, with the device's providers and decoder installed.
 * The database instance is static, so each test closes it and starts from a new one.
 */
abstract class AppTest {

    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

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

    /** Lets the app change system settings, or not, as the user chose on the settings screen. */
    fun allowWriteSettings(allowed: Boolean) {
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
    }

    /**
     * Answers the app's permission request as the system's dialog would, and returns its request
     * code.
     */
    fun answerPermissionRequest(granted: Boolean): Int {
        val request = shadowOf(activity).nextStartedActivityForResult
        check(request.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") { "no permission request: ${request.intent}" }
        val names = request.intent.getStringArrayExtra(PERMISSION_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        val answer = Intent().putExtra(PERMISSION_NAMES, names).putExtra(
            PERMISSION_RESULTS, IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        )
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer) }
        return request.requestCode
    }

    /** Taps a ringtone's card, which opens its options. */
    fun openOptions(name: String) {
        waitForText(name)
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        waitForText("Set as ringtone")
    }

    /** The editor's view model, while the editor is open. */
    fun editor(): EditViewModel =
        ViewModelProvider(activity.getMainViewModel().getNavController()!!.getBackStackEntry(EDIT_RINGTONE))[EditViewModel::class.java]

    /** Chooses "Edit ringtone" for a sound and waits until the editor has loaded it. */
    fun openEditor(name: String) {
        openOptions(name)
        compose.onNodeWithText("Edit ringtone").performClick()
        waitForEditor()
    }

    fun waitForEditor() {
        runUntil { activity.getMainViewModel().getNavController()!!.currentBackStackEntry?.destination?.route == EDIT_RINGTONE }
        runUntil { !editor().isProcessing() && editor().getStatusText().isNotEmpty() }
    }

    /** Waits until the screen shows the text. */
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
