package model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.media.PlaybackState
import java.io.Serializable

/**
 * One row of the ringtone list. [name] is what the list shows (a string resource key or the text
 * itself); [title] names the files made from the sound. The local file and the three set-as URIs
 * start empty and are filled once the sound has been saved for that use.
 */
@Entity(tableName = "ringtones")
data class Ringtone(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var name: String = "",
    var title: String = "",
    var rawName: String = "",
    var locationOriginal: String? = null,
    var locationFileSystem: String? = "",
    var ringtoneUri: String = "",
    var notificationUri: String = "",
    var alarmUri: String = "",
    @Ignore
    var state: PlaybackState = PlaybackState.STOPPED,
) : Serializable {

    /**
     * The local file of the sound: what the editor reads, and what an edited copy is set from.
     */
    val uriString: String?
        get() = locationFileSystem

    fun getUri(): String? = locationFileSystem

    fun setUri(uri: String) {
        locationFileSystem = uri
    }
}
