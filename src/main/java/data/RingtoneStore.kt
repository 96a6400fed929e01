package data

import model.Ringtone
import util.AppRating

object RingtoneStore {

    /**
     * The ringtone MainActivity parked before opening the editor.
     */
    fun getRingtoneForEdit(): Ringtone =
        AppRating.pendingRingtone ?: throw IllegalStateException("No ringtone was parked for the editor")
}
