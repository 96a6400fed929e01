/*
 * A Room database with one entity, built once per process through getInstance. When the file is
 * first created, the seed callback inserts the five bundled sounds with raw SQL. That SQL has to
 * match the table and column names Room generates for Ringtone.
 */
package com.eldaza.apps.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import model.Ringtone
import model.RingtoneDao

@Database(entities = [Ringtone::class], version = 1, exportSchema = false)
abstract class RingtonesDB : RoomDatabase() {

    abstract fun ringtoneDao(): RingtoneDao

    companion object {

        /**
         * The bundled sounds in res/raw: name (a string key, or the text shown), title, raw name.
         */
        private val bundledSounds = listOf(
            Triple("tone_low", "Low tone", "tone_low"),
            Triple("tone_middle", "Middle tone", "tone_middle"),
            Triple("tone_high", "High tone", "tone_high"),
            Triple("tone_top", "Top tone", "tone_top"),
            Triple("Beep", "Beep", "beep"),
        )

        @Volatile
        private var instance: RingtonesDB? = null

        /**
         * The volatile field is read without the lock. Only a caller that finds it null takes the
         * lock, checks again and builds the database, so at most one instance is stored.
         */
        fun getInstance(context: Context): RingtonesDB =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, RingtonesDB::class.java, "ringtones.db")
                    .addCallback(SeedCallback(context.packageName))
                    .build()
                    .also { instance = it }
            }
    }

    /**
     * Fills a new database with the bundled sounds. Their original location is the raw resource.
     */
    private class SeedCallback(private val packageName: String) : Callback() {
        /**
         * Runs when the database file is created, not on every open. Each row points
         * locationOriginal at its raw resource and leaves the other location columns empty.
         */
        override fun onCreate(db: SupportSQLiteDatabase) {
            bundledSounds.forEach { (name, title, rawName) ->
                db.execSQL(
                    "INSERT INTO ringtones (name, title, rawName, locationOriginal, locationFileSystem, ringtoneUri, notificationUri, alarmUri) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(name, title, rawName, "android.resource://$packageName/raw/$rawName", "", "", "", "")
                )
            }
        }
    }
}
