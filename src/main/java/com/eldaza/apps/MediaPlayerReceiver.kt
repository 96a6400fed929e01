package com.eldaza.apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

/**
 * Plays the sound named by extraRingtoneUri when the timer's alarm, or the widget, sends
 * actionPlayTimer. The player is kept until the sound ends, so that it is not collected early; a
 * new sound replaces one still playing.
 */
class MediaPlayerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PLAY_TIMER) return
        val uri = intent.getStringExtra(EXTRA_RINGTONE_URI)
        if (uri.isNullOrEmpty()) {
            Log.d("appdebug", "MediaPlayerReceiver: no sound to play")
            return
        }
        try {
            release()
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                setDataSource(context.applicationContext, Uri.parse(uri))
                setOnCompletionListener { release() }
                prepare()
                start()
            }
        } catch (ex: Exception) {
            Log.e("appdebug", "MediaPlayerReceiver: cannot play $uri", ex)
            release()
        }
    }

    companion object {
        const val ACTION_PLAY_TIMER = "actionPlayTimer"
        const val EXTRA_RINGTONE_URI = "extraRingtoneUri"

        /** The sound playing now, if any. */
        var player: MediaPlayer? = null
            private set

        private fun release() {
            player?.release()
            player = null
        }
    }
}
