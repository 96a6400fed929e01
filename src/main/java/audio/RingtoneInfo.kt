package audio

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import model.Ringtone

/**
 * The title the editor shows is the ringtone's own; the artist comes from the file's tags, when it
 * has one.
 */
class RingtoneInfo(context: Context, ringtone: Ringtone) {

    val title: String = ringtone.title

    val artist: String? = try {
        MediaMetadataRetriever().run {
            setDataSource(context, Uri.parse(ringtone.getUri()))
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).also { release() }
        }
    } catch (ex: Exception) {
        null
    }
}
