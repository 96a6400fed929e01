/*
 * Drives RingtonePlayerViewModel against the ringtone database under Robolectric, waiting with
 * advanceUntil for each change of state. One model is built per test with its player started, then
 * torn down with the database reset afterwards. The tests cover toggling a ringtone off, switching
 * between ringtones, and a model that stops following the database once its store is cleared.
 */
package ringtone

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import app.media.PlaybackState
import com.eldaza.apps.advanceUntil
import com.eldaza.apps.data.RingtonesDB
import com.eldaza.apps.resetDatabase
import device.Device
import model.Ringtone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RingtonePlayerViewModelTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var viewModel: RingtonePlayerViewModel

    @Before
    fun startPlayer() {
        // Sets up the media and contacts providers and the MP3 decoder the player needs, so it
        // must run before the model is built.
        Device.install(app)
        viewModel = RingtonePlayerViewModel(app)
        viewModel.initPlayer(app, viewModel.playbackStateListener())
        advanceUntil { viewModel.getRingtones().value != null }
    }

    @After
    fun releasePlayer() {
        viewModel.releasePlayer(false)
        resetDatabase(app)
    }

    private fun ringtone(title: String) = viewModel.getRingtones().value!!.first { it.title == title }

    /**
     * Gives the titles of ringtones in any state but STOPPED, so an empty list means none is
     * playing.
     */
    private fun marked() = viewModel.getRingtones().value!!.filter { it.state != PlaybackState.STOPPED }.map { it.title }

    private fun play(title: String) {
        viewModel.playRingtone(ringtone(title))
        advanceUntil { ringtone(title).state == PlaybackState.PLAYING }
    }

    @Test
    fun playingThePlayingRingtoneAgainStopsIt() {
        play("Low tone")
        viewModel.playRingtone(ringtone("Low tone"))
        advanceUntil { marked().isEmpty() }
        assertFalse(viewModel.isPlaying)
    }

    @Test
    fun aClearedModelNoLongerFollowsTheDatabase() {
        val store = ViewModelStore()
        val cleared = ViewModelProvider(store, viewModelFactory { initializer { RingtonePlayerViewModel(app) } })[RingtonePlayerViewModel::class.java]
        advanceUntil { cleared.getRingtones().value != null }
        // Clearing the store clears the second model, while the first keeps following the database
        // as the control.
        store.clear()
        Thread { RingtonesDB.getInstance(app).ringtoneDao().insert(Ringtone(title = "New tone")) }.apply { start(); join() }
        advanceUntil { viewModel.getRingtones().value!!.size == 6 }
        val settle = System.currentTimeMillis() + 500
        // After the first model sees the new sixth row, another half second passes before the
        // cleared model is checked to still hold 5.
        advanceUntil { System.currentTimeMillis() > settle }
        assertEquals(5, cleared.getRingtones().value!!.size)
    }

    @Test
    fun playingAnotherRingtoneSwitchesToIt() {
        play("Low tone")
        play("High tone")
        assertEquals(listOf("High tone"), marked())
    }
}
