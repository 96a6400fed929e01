/*
 * Wraps one MediaPlayer that the constructor prepares synchronously from the sound file's input
 * path, so construction blocks until prepared and throws if the file cannot be set or prepared.
 * The paused flag tells a pause apart from a stop or a finished play, which isPlaying alone cannot
 * do.
 */
package audio

import android.media.MediaPlayer
import com.eldaza.apps.soundfile.SoundFile

/**
 * Plays the editor's sound file from any position, in milliseconds.
 */
class RingtonePlayer(soundFile: SoundFile) {

    private val mediaPlayer = MediaPlayer()
    private var paused = false

    /** Runs when the sound has played to its end. */
    var onCompletion: Runnable? = null

    init {
        mediaPlayer.setDataSource(soundFile.getInputFile().absolutePath)
        mediaPlayer.prepare()
        // Completion clears paused before the callback runs, so onCompletion already sees isPaused
        // as false.
        mediaPlayer.setOnCompletionListener {
            paused = false
            onCompletion?.run()
        }
    }

    fun seekTo(milliseconds: Int) {
        mediaPlayer.seekTo(milliseconds)
    }

    fun play() {
        paused = false
        mediaPlayer.start()
    }

    fun pause() {
        mediaPlayer.pause()
        paused = true
    }

    fun stop() {
        mediaPlayer.stop()
        paused = false
    }

    fun release() {
        mediaPlayer.release()
    }

    fun isPlaying(): Boolean = mediaPlayer.isPlaying

    fun isPaused(): Boolean = paused

    fun getPosition(): Int = mediaPlayer.currentPosition
}
