package ringtone

import android.content.Context
import androidx.media3.common.Player
import com.eldaza.apps.BaseApplication

/**
 * A view model that owns a player which follows the screen's lifecycle: made on start, released
 * on stop, and released when the screen leaves the composition.
 */
interface PlayerController {

    fun initPlayer(context: Context, playbackStateListener: Player.Listener)

    fun isReleased(): Boolean

    fun playbackStateListener(): Player.Listener

    /**
     * With isFinishing, the current item and position are kept for the next initPlayer.
     */
    fun releasePlayer(isFinishing: Boolean)

    val isPlaying: Boolean

    /** A player exists and can take commands. */
    val isReady: Boolean
        get() = !isReleased()

    fun restart() {
        if (isReleased()) initPlayer(BaseApplication.context, playbackStateListener())
    }

    /**
     * A sound that was playing is remembered, so that restart plays it on.
     */
    fun stop(context: Context, isPlaying: Boolean) {
        releasePlayer(isPlaying)
    }

    fun setActive(active: Boolean) {
        if (active) restart() else releasePlayer(false)
    }
}
