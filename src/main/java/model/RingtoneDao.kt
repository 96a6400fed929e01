package model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RingtoneDao {

    /**
     * A ringtone with an id already stored replaces that row, so saved URIs are kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(ringtone: Ringtone)

    @Query("SELECT * FROM ringtones ORDER BY id")
    fun getAll(): LiveData<List<Ringtone>>
}
