// The device's part under Robolectric, which the start example and the tests install: the media
// and contacts providers (stand-ins in this folder), the MIME type of MP3 files, and an MP3
// decoder declared to Robolectric's MediaCodec and MediaPlayer shadows. The decoding itself is
// done by JLayer, the Java MP3 decoder the app already uses.
package device

import android.content.Context
import android.media.MediaFormat
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Device {

    private const val MP3 = "audio/mpeg"
    private const val DECODER = "device.mp3.decoder"

    fun install(context: Context) {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", MP3)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(DECODER)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MP3, 44100, 2))
                        .build()
                )
                .build()
        )
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(8192, 65536, Mp3Codec()))
        ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(durationOf(context, source), 0) }
    }

    /**
     * The play time of the MP3 a MediaPlayer was given, by path or by URI.
     */
    private fun durationOf(context: Context, source: DataSource): Int {
        val name = ReflectionHelpers.getField<String>(source, "dataSource")
        val input = if (name.startsWith("/")) File(name).inputStream() else context.contentResolver.openInputStream(Uri.parse(name))
        var milliseconds = 0f
        input!!.use {
            val bitstream = Bitstream(it)
            while (true) {
                val header = bitstream.readFrame() ?: break
                milliseconds += header.ms_per_frame()
                bitstream.closeFrame()
            }
        }
        return milliseconds.toInt()
    }

    /**
     * Decodes the MP3 frames the player queues, one at a time, into 16-bit PCM. JLayer reads
     * them from one stream, since a frame may use bits of the ones before it.
     */
    private class Mp3Codec : ShadowMediaCodec.CodecConfig.Codec {
        private val queued = ArrayDeque<Byte>()
        private val stream = object : InputStream() {
            override fun read(): Int = queued.removeFirstOrNull()?.toInt()?.and(0xFF) ?: -1
        }
        private var bitstream: Bitstream? = null
        private var decoder = Decoder()

        /** A new playback starts a new stream. */
        override fun onConfigured(format: MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            queued.clear()
            bitstream = null
            decoder = Decoder()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            while (input.hasRemaining()) queued.addLast(input.get())
            val frames = bitstream ?: Bitstream(stream).also { bitstream = it }
            val header = frames.readFrame() ?: return
            val samples = decoder.decodeFrame(header, frames) as SampleBuffer
            output.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples.bufferLength) output.putShort(samples.buffer[i])
            frames.closeFrame()
        }
    }
}
