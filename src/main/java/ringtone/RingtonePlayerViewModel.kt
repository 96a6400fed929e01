/*
 * Keeps the ringtone list from the database in LiveData and drives one media player controller for
 * playing those ringtones. Each list the DAO emits is copied into ringtones, and playRingtone
 * turns a ringtone's rawName into a raw resource URI and hands it to the player. The
 * Player.Listener from playbackStateListener maps player states back onto the list by rewriting
 * each entry's state. currentPlayingRingtone is the state shared between them: playRingtone sets
 * it, and the listener reads it to pick the entry to update, then clears it when playback stops or
 * fails. The listener only has effect once it is passed to initPlayer.
 */
package ringtone

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.RawResourceDataSource
import app.media.MediaPlaybackController
import app.media.PlaybackState
import model.Ringtone
import com.eldaza.apps.BaseApplication
import com.eldaza.apps.data.RingtonesDB
import java.lang.ref.WeakReference

class RingtonePlayerViewModel(context: Context) : ViewModel(), PlayerController, ErrorHandler {

    private val ringtones = MutableLiveData<List<Ringtone>>()
    /**
     * Names the entry that player callbacks apply to; it is null whenever nothing is meant to be
     * playing.
     */
    private var currentPlayingRingtone: Ringtone? = null
    private val player = MediaPlaybackController()

    fun getRingtones(): LiveData<List<Ringtone>> = ringtones

    /**
     * Held weakly so the ViewModel does not keep the passed context alive; once it has been
     * collected, playRingtone reports an error instead of playing.
     */
    private val context: WeakReference<Context> = WeakReference<Context>(context)

    private var database = RingtonesDB.getInstance(BaseApplication.getAppContext())

    /**
     * Null when getInstance or ringtoneDao returns null, in which case ringtones never receives a
     * value.
     */
    private val allRingtones = database?.ringtoneDao()?.getAll()
    private val ringtonesObserver = Observer<List<Ringtone>>(::pushRingtones)

    init {
        // observeForever needs no lifecycle owner, so every list the DAO emits is forwarded to
        // ringtones until onCleared removes the observer.
        allRingtones?.observeForever(ringtonesObserver)
    }

    /**
     * Without removing the forever observer, the DAO's LiveData would keep a reference to this
     * ViewModel after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        allRingtones?.removeObserver(ringtonesObserver)
    }

    /**
     * postValue delivers on the main thread later, so ringtones.value can still hold the previous
     * list just after this call.
     */
    private fun pushRingtones(ringtonesList: List<Ringtone>) {
        ringtones.postValue(ringtonesList)
    }

    fun playRingtone(ringtone: Ringtone) {

        // A second tap on the ringtone currently marked PLAYING acts as stop and does not restart
        // it.
        if (ringtone.state == PlaybackState.PLAYING && player.isPlaying()) {
            player.stopPlayer()
            currentPlayingRingtone = null
            return
        }
        // Stop a track that is still loading or playing before starting the new one
        if (ringtones.value?.any { it.state == PlaybackState.LOADING } == true) {
            player.stopPlayer()
            currentPlayingRingtone = null
        } else if (player.isPlaying()) {
            player.stopPlayer()
            currentPlayingRingtone = null
        }
        // Set before playUri so that the BUFFERING and READY callbacks for this URI mark this
        // ringtone's entry.
        currentPlayingRingtone = ringtone
        val ctx = context.get()
        if (ctx != null) {
            val identifier = ctx.resources.getIdentifier(
                ringtone.rawName, "raw", ctx.packageName
            )
            val uri: Uri = RawResourceDataSource.buildRawResourceUri(identifier)
            player.playUri(uri)
            return
        }
        // Reached only when the weak reference is cleared; currentPlayingRingtone stays set to the
        // ringtone even though nothing was played.
        onError(Exception("Context is null"))
    }

    /**
     * Builds a new list of copies, so at most the entry whose id matches gets newState and every
     * other entry becomes STOPPED. For example, with [a PLAYING, b STOPPED], ringtone b and
     * LOADING, the result is [a STOPPED, b LOADING]. A null ringtone sets every entry to STOPPED.
     */
    private fun updateRingtoneState(ringtone: Ringtone?, newState: PlaybackState) {
        val currentState = ringtones.value!!
        ringtones.value = currentState.map { rt ->
            if (ringtone != null && rt.id == ringtone.id) {
                rt.copy(state = newState)
            } else {
                rt.copy(state = PlaybackState.STOPPED)
            }
        }
    }

    override fun initPlayer(context: Context, playbackStateListener: Player.Listener) {
        player.initPlayer(context, playbackStateListener)
    }

    override fun isReleased(): Boolean {
        return player.isReleased()
    }

    override val isPlaying: Boolean
        get() = player.isPlaying()

    /**
     * Each call returns a new listener object.
     */
    override fun playbackStateListener(): Player.Listener = object : Player.Listener {


        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    Log.d("appdebug", "onPlaybackStateChanged: ExoPlayer.STATE_BUFFERING")
                    updateRingtoneState(currentPlayingRingtone, PlaybackState.LOADING)
                }
                Player.STATE_READY -> {
                    Log.d("appdebug", "onPlaybackStateChanged: ExoPlayer.STATE_READY")
                    updateRingtoneState(currentPlayingRingtone, PlaybackState.PLAYING)

                }
                // The idle state marks every entry STOPPED and forgets the current ringtone, so a
                // later buffering callback without a new playRingtone updates nothing.
                Player.STATE_IDLE -> {
                    Log.d("appdebug", "onPlaybackStateChanged: ExoPlayer.STATE_IDLE")
                    updateRingtoneState(currentPlayingRingtone, PlaybackState.STOPPED)
                    currentPlayingRingtone = null
                }
                Player.STATE_ENDED -> {
                    Log.d("appdebug", "onPlaybackStateChanged: ExoPlayer.STATE_IDLE")
                    updateRingtoneState(currentPlayingRingtone, PlaybackState.STOPPED)
                    currentPlayingRingtone = null
                }
                else -> {
                    // Any state outside the four handled ones is treated as stopped and is also
                    // reported through onError.
                    Log.d("appdebug", "onPlaybackStateChanged: ExoPlayer.UNKNOW_STATE")
                    updateRingtoneState(currentPlayingRingtone, PlaybackState.STOPPED)
                    currentPlayingRingtone = null
                    onError(Exception("onPlaybackStateChanged: ExoPlayer.UNKNOW_STATE"))
                }
            }

        }

        override fun onPlayerError(error: PlaybackException) {

            val exception = error.cause
            // HTTP data-source failures are reported with their response code or cause; any other
            // error is reported as it is. currentPlayingRingtone is cleared either way.
            currentPlayingRingtone = null
            if (exception is HttpDataSource.HttpDataSourceException) {
                // An HTTP error occurred.
                if (exception is HttpDataSource.InvalidResponseCodeException) {
                    // This is the exception we care about
                    val errorMessage =
                        "Response code: ${exception.responseCode}  message: ${exception.message}"
                    onError(Exception(errorMessage))
                } else {
                    // When the HTTP exception has no cause, nothing is passed to onError.
                    exception.cause?.let { onError(it) }
                }
            } else {
                onError(error)
            }
        }
    }

    override fun releasePlayer(isFinishing: Boolean) {
        // When finishing, the ringtone reference is left as it is and only the player release is
        // forwarded.
        if (!isFinishing) {
            currentPlayingRingtone = null
        }
        player.releasePlayer(isFinishing)
    }
}
