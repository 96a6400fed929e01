/*
 * Wraps one ExoPlayer whose lifetime is split between initPlayer and releasePlayer. When it is
 * released with state remembered, the current item, item index and position are saved, and the
 * next initPlayer restores them and starts playback. playUri, isPlaying and stopPlayer act only
 * while a player exists.
 */
package app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class MediaPlaybackController {

    private var player: ExoPlayer? = null
    private var windowIndex: Int = 0
    private var position: Long = 0

    private var mediaItem: MediaItem? = null
    private var listener: Player.Listener? = null


    fun initPlayer(context: Context, playbackStateListener: Player.Listener) {
        // Calling it again while a player exists does nothing, so the first listener stays
        // registered.
        if (player != null) return
        listener = playbackStateListener
        player = ExoPlayer.Builder(context).build().also { exoPlayer ->
            exoPlayer.addListener(playbackStateListener)
            // mediaItem is non-null only after releasePlayer(true) or a playUri call, so a fresh
            // controller starts idle.
            if (mediaItem != null) {
                exoPlayer.setMediaItems(listOf(mediaItem!!), windowIndex, position)
                exoPlayer.playWhenReady = true
                exoPlayer.prepare()
            }
            Log.d(
                "appdebug",
                "initPlayer: Media player INITIALIZED!"
            )

        }

    }

    fun isReleased() : Boolean {
        return player == null
    }

    fun isPlaying() : Boolean {
        if(player != null) return player!!.isPlaying
        return false
    }
    fun playUri(withUri: Uri) {
        Log.d("appdebug", "play media withUri = $withUri")

        mediaItem = MediaItem.fromUri(withUri)
        // With no player, the item is only stored, and a later initPlayer starts it using the last
        // saved windowIndex and position.
        player?.setMediaItem(mediaItem!!)
        player?.prepare()
        player?.playWhenReady = true
    }

    fun releasePlayer(withRememberState: Boolean) {
        Log.d(
            "appdebug",
            "ReleasePlayer: trying to release player " + player + " withRemember State " + withRememberState
        )
        // State is read before stop and release, because the player cannot be queried afterwards.
        player?.let { exoPlayer ->
            if (withRememberState) {
                position = exoPlayer.currentPosition
                windowIndex = exoPlayer.currentMediaItemIndex
                mediaItem = exoPlayer.currentMediaItem
            } else {
                position = 0
                windowIndex = 0
                mediaItem = null
            }
            exoPlayer.stop()
            listener?.let { exoPlayer.removeListener(it) }
            exoPlayer.release()
        }
        // Cleared even when there was no player, so isReleased is true after any call.
        player = null
    }



    /**
     * Returns null when no player exists, otherwise Unit.
     */
    fun stopPlayer(): Unit? {

        return player?.stop()
    }


}
