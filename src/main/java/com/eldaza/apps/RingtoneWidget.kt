/*
 * Keeps one sound URI in private preferences and builds every placed widget from it. onUpdate puts
 * a click intent on the button that broadcasts the play action to MediaPlayerReceiver, carrying
 * the URI as read at that moment. Because the attached intent holds a copy of the value, setSound
 * saves the new URI and then reruns onUpdate itself.
 */
package com.eldaza.apps

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.bestappsfree.annoyingsoundsringtonesfree.R

/**
 * The home-screen widget: one button that plays the sound chosen for it, through
 * MediaPlayerReceiver.
 */
class RingtoneWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.ringtone_widget)
        views.setOnClickPendingIntent(R.id.widget_play, playIntent(context))
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }

    companion object {
        private const val PREFS = "ringtone_widget"
        private const val KEY_SOUND = "sound_uri"

        /**
         * Null until setSound has run once.
         */
        fun getSound(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SOUND, null)

        /**
         * Remembers the sound for the widget and brings the widgets already placed up to date.
         */
        fun setSound(context: Context, uri: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SOUND, uri).apply()
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, RingtoneWidget::class.java))
            // Calls onUpdate on a fresh instance, which works here because onUpdate reads no
            // instance state.
            if (ids.isNotEmpty()) RingtoneWidget().onUpdate(context, manager, ids)
        }

        private fun playIntent(context: Context): PendingIntent {
            val intent = Intent(context, MediaPlayerReceiver::class.java)
                .setAction(MediaPlayerReceiver.ACTION_PLAY_TIMER)
                .putExtra(MediaPlayerReceiver.EXTRA_RINGTONE_URI, getSound(context))
            // FLAG_UPDATE_CURRENT with the same request code replaces the extras of the existing
            // PendingIntent. All widgets therefore share one intent holding the latest sound.
            return PendingIntent.getBroadcast(
                context, 300, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
