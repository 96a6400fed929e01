/*
 * Parses an MP3 once, when create runs, into three parallel per-frame arrays (byte offset, length,
 * gain) plus the format of the first audio frame. Everything afterwards reads from those arrays.
 * readFile scans for headers after any ID3v2 tag and leaves out the Xing/Info frame. The cut
 * methods then seek straight to the recorded offsets. frameRange clamps requested ranges, so
 * out-of-range requests shrink instead of throwing.
 */
package com.eldaza.apps.soundfile

import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.Locale

/**
 * An MP3 file read frame by frame from its headers: where each frame lies, and a gain per frame
 * for the waveform (the largest global gain of its granules, 0 for a silent frame). Cutting copies
 * whole frames; only the WAV cut decodes them.
 */
class SoundFile private constructor(private val inputFile: File) {

    /**
     * Told how much of the file has been read, from 0 to 1; returning false stops reading, and
     * the frames read so far are kept.
     */
    fun interface ProgressListener {
        fun reportProgress(fractionComplete: Double): Boolean
    }

    private var offsets = IntArray(0)
    private var lengths = IntArray(0)
    private var gains = IntArray(0)
    /**
     * Equals offsets.size after reading; lengths and gains have the same size.
     */
    private var numFrames = 0
    private var sampleRate = 0
    private var samplesPerFrame = 0
    private var channels = 0
    /**
     * Counts bytes of audio frames only, which getBitrate averages over the file's duration.
     */
    private var audioBytes = 0L

    fun getInputFile(): File = inputFile

    fun getFileType(): String = "MP3"

    fun getNumFrames(): Int = numFrames

    fun getSampleRate(): Int = sampleRate

    fun getSamplesPerFrame(): Int = samplesPerFrame

    fun getFrameGains(): IntArray = gains

    /** Average bitrate in kbps. */
    fun getBitrate(): Int =
        if (numFrames == 0) 0 else (audioBytes * 8 * sampleRate / (numFrames.toLong() * samplesPerFrame) / 1000).toInt()

    /**
     * Writes frames startFrame until startFrame + numFrames, byte for byte, as a new MP3 file.
     */
    fun cutAsMp3(outputFile: File, startFrame: Int, numFrames: Int) {
        // Each frame is read into one reused buffer, so MAX_FRAME_BYTES has to be at least the
        // largest length parseHeader can produce.
        val (first, end) = frameRange(startFrame, numFrames)
        RandomAccessFile(inputFile, "r").use { input ->
            outputFile.outputStream().use { out ->
                val buffer = ByteArray(MAX_FRAME_BYTES)
                for (i in first until end) {
                    input.seek(offsets[i].toLong())
                    input.readFully(buffer, 0, lengths[i])
                    out.write(buffer, 0, lengths[i])
                }
            }
        }
    }

    /**
     * Decodes the file from its first frame, since a frame may draw on the ones before it, and
     * writes the PCM of frames startFrame until startFrame + numFrames as a 16-bit WAV file.
     */
    fun cutAsWav(outputFile: File, startFrame: Int, numFrames: Int) {
        val (first, end) = frameRange(startFrame, numFrames)
        // Sized to the end of the last wanted frame. That is enough because frames 0 until end lie
        // in increasing order before that point. An empty range gives an empty array.
        val frames = ByteArray(if (end == 0) 0 else offsets[end - 1] + lengths[end - 1])
        var size = 0
        RandomAccessFile(inputFile, "r").use { input ->
            for (i in 0 until end) {
                input.seek(offsets[i].toLong())
                input.readFully(frames, size, lengths[i])
                size += lengths[i]
            }
        }
        val bitstream = Bitstream(ByteArrayInputStream(frames, 0, size))
        val decoder = Decoder()
        val pcm = java.io.ByteArrayOutputStream()
        var outChannels = channels
        for (i in 0 until end) {
            // readFrame returns null at the end of the data, which ends decoding early.
            val header = bitstream.readFrame() ?: break
            val output = decoder.decodeFrame(header, bitstream) as SampleBuffer
            // Frames before first are decoded only so the decoder has its history, and their PCM
            // is discarded. The channel count comes from the decoder's output.
            if (i >= first) {
                outChannels = output.channelCount
                val samples = output.buffer
                for (s in 0 until output.bufferLength) {
                    // Each 16-bit sample is written low byte first, as WAV requires.
                    pcm.write(samples[s].toInt() and 0xFF)
                    pcm.write(samples[s].toInt() shr 8 and 0xFF)
                }
            }
            // Each frame, decoded for output or not, must be closed before the next readFrame.
            bitstream.closeFrame()
        }
        bitstream.close()
        DataOutputStream(outputFile.outputStream().buffered()).use { out ->
            val data = pcm.toByteArray()
            // Writes the 44-byte PCM header. The RIFF size is 36 plus the data, which is the file
            // length minus 8. The byte rate is sampleRate × channels × 2 (44100 × 2 × 2 = 176400),
            // and block align is channels × 2.
            out.writeBytes("RIFF")
            out.writeIntLe(36 + data.size)
            out.writeBytes("WAVEfmt ")
            out.writeIntLe(16)
            out.writeShortLe(1)
            out.writeShortLe(outChannels)
            out.writeIntLe(sampleRate)
            out.writeIntLe(sampleRate * outChannels * 2)
            out.writeShortLe(outChannels * 2)
            out.writeShortLe(16)
            out.writeBytes("data")
            out.writeIntLe(data.size)
            out.write(data)
        }
    }

    private fun frameRange(startFrame: Int, numFrames: Int): Pair<Int, Int> {
        // Both ends land in [0, numFrames], and the end is never below the start. In a 100-frame
        // file, start 90 with 20 frames gives 90 until 100, and a negative count gives an empty
        // range.
        val first = startFrame.coerceIn(0, this.numFrames)
        return first to (first + numFrames).coerceIn(first, this.numFrames)
    }

    private fun readFile(listener: ProgressListener) {
        // The whole file is loaded because headers are found by trying every byte position.
        val bytes = inputFile.readBytes()
        val frameOffsets = ArrayList<Int>()
        val frameLengths = ArrayList<Int>()
        val frameGains = ArrayList<Int>()
        var pos = id3v2Size(bytes)
        // A header needs 4 bytes. Where none parses, the scan moves on by one byte.
        while (pos + 4 <= bytes.size) {
            val frame = parseHeader(bytes, pos)
            if (frame == null) {
                pos++
                continue
            }
            // A frame cut short by the end of the file ends the scan without being recorded.
            if (pos + frame.length > bytes.size) break
            if (!isInfoFrame(bytes, pos, frame)) {
                // Only the first audio frame sets the format. Later frames with other values are
                // still recorded.
                if (sampleRate == 0) {
                    sampleRate = frame.sampleRate
                    samplesPerFrame = frame.samplesPerFrame
                    channels = frame.channels
                }
                frameOffsets.add(pos)
                frameLengths.add(frame.length)
                frameGains.add(globalGain(bytes, pos, frame))
                audioBytes += frame.length
            }
            pos += frame.length
            // Checked whenever the audio frame count is a multiple of 100, including 0. The
            // fraction reported is bytes scanned over file size.
            if (frameOffsets.size % 100 == 0 && !listener.reportProgress(pos.toDouble() / bytes.size)) break
        }
        offsets = frameOffsets.toIntArray()
        lengths = frameLengths.toIntArray()
        gains = frameGains.toIntArray()
        numFrames = offsets.size
    }

    private class FrameHeader(
        val mpeg1: Boolean,
        val crc: Boolean,
        val channels: Int,
        val sampleRate: Int,
        val samplesPerFrame: Int,
        val length: Int,
    ) {
        /**
         * Side information length in bytes, chosen by version and mode. It starts after the 4-byte
         * header, or after 6 when a CRC follows the header.
         */
        val sideInfoLength: Int
            get() = if (mpeg1) (if (channels == 1) 17 else 32) else (if (channels == 1) 9 else 17)
        val sideInfoStart: Int
            get() = if (crc) 6 else 4
    }

    companion object {
        private val supportedExtensions = listOf("mp3")
        private const val MAX_FRAME_BYTES = 2881

        // kbps by bitrate index, Layer III
        private val bitratesMpeg1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
        private val bitratesMpeg2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
        private val sampleRatesMpeg1 = intArrayOf(44100, 48000, 32000)

        /**
         * Reads the file, or returns null when its extension is not one this class reads. A file
         * that does not exist throws.
         */
        fun create(path: String?, listener: ProgressListener): SoundFile? {
            // A null path returns null before any file is touched. The extension check ignores
            // case, so SONG.MP3 is read.
            val file = File(path ?: return null)
            if (!file.exists()) throw FileNotFoundException(path)
            val extension = file.name.substringAfterLast('.', "").lowercase(Locale.US)
            if (extension !in supportedExtensions) return null
            return SoundFile(file).apply { readFile(listener) }
        }

        /**
         * The ID3v2 size is four 7-bit bytes. For example, 00 00 02 01 gives 257, and the total
         * adds the 10-byte header and, when the flag in byte 5 is set, a 10-byte footer.
         */
        private fun id3v2Size(bytes: ByteArray): Int {
            if (bytes.size < 10 || bytes[0] != 'I'.code.toByte() || bytes[1] != 'D'.code.toByte() || bytes[2] != '3'.code.toByte()) return 0
            val size = (6..9).fold(0) { acc, i -> (acc shl 7) or (bytes[i].toInt() and 0x7F) }
            val footer = if (bytes[5].toInt() and 0x10 != 0) 10 else 0
            return 10 + size + footer
        }

        /** A Layer III frame header at pos, or null. */
        private fun parseHeader(bytes: ByteArray, pos: Int): FrameHeader? {
            val b1 = bytes[pos].toInt() and 0xFF
            val b2 = bytes[pos + 1].toInt() and 0xFF
            val b3 = bytes[pos + 2].toInt() and 0xFF
            val b4 = bytes[pos + 3].toInt() and 0xFF
            // The eleven sync bits must be set. Version 1 is rejected, and only the layer bits for
            // Layer III pass.
            if (b1 != 0xFF || b2 and 0xE0 != 0xE0) return null
            val version = b2 shr 3 and 3          // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            if (version == 1 || b2 shr 1 and 3 != 1) return null
            val bitrateIndex = b3 shr 4
            val sampleRateIndex = b3 shr 2 and 3
            // Rejecting these indexes keeps the lookups below inside the 15-entry bitrate tables
            // and the 3-entry sample-rate table.
            if (bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) return null
            val mpeg1 = version == 3
            val bitrate = (if (mpeg1) bitratesMpeg1 else bitratesMpeg2)[bitrateIndex] * 1000
            // MPEG 2 halves and MPEG 2.5 quarters the MPEG 1 rate, so index 0 gives 44100, 22050
            // or 11025.
            val sampleRate = sampleRatesMpeg1[sampleRateIndex] / (if (mpeg1) 1 else if (version == 2) 2 else 4)
            val padding = b3 shr 1 and 1
            // For example, MPEG 1 at 128 kbps and 44100 Hz gives 144 × 128000 / 44100 = 417 bytes,
            // or 418 with padding.
            val length = (if (mpeg1) 144 else 72) * bitrate / sampleRate + padding
            return FrameHeader(
                mpeg1 = mpeg1,
                crc = b2 and 1 == 0,
                channels = if (b4 shr 6 == 3) 1 else 2,
                sampleRate = sampleRate,
                samplesPerFrame = if (mpeg1) 1152 else 576,
                length = length,
            )
        }

        /** The encoder's tag frame ("Xing" or "Info") holds no audio. */
        private fun isInfoFrame(bytes: ByteArray, pos: Int, frame: FrameHeader): Boolean {
            // The tag sits right after the side information, which is offset 36 in an MPEG 1
            // stereo frame without CRC.
            val tag = pos + frame.sideInfoStart + frame.sideInfoLength
            if (tag + 4 > bytes.size) return false
            val text = String(bytes, tag, 4, Charsets.ISO_8859_1)
            return text == "Xing" || text == "Info"
        }

        /**
         * The largest global_gain of the frame's granules and channels, read from its side
         * information; granules with no coded bits count as 0.
         */
        private fun globalGain(bytes: ByteArray, pos: Int, frame: FrameHeader): Int {
            // The side information is bit-aligned, so BitReader walks it. The first skip passes
            // the fields that come before the per-granule records.
            val reader = BitReader(bytes, pos + frame.sideInfoStart)
            val granules = if (frame.mpeg1) 2 else 1
            if (frame.mpeg1) {
                reader.skip(9 + (if (frame.channels == 1) 5 else 3) + 4 * frame.channels)
            } else {
                reader.skip(8 + (if (frame.channels == 1) 1 else 2))
            }
            var gain = 0
            repeat(granules) {
                repeat(frame.channels) {
                    // Each skip must match the record layout exactly, or every later read shifts.
                    // A zero length means the record has no coded bits, so its gain is ignored.
                    val part23Length = reader.read(12)
                    reader.skip(9)
                    val globalGain = reader.read(8)
                    // scalefac_compress, window switching and the tables after it
                    reader.skip(if (frame.mpeg1) 4 + 1 + 22 + 3 else 9 + 1 + 22 + 2)
                    if (part23Length > 0) gain = maxOf(gain, globalGain)
                }
            }
            return gain
        }

        /**
         * Low 16 bits go first, then the high 16. ushr keeps the sign from filling in for negative
         * values.
         */
        private fun DataOutputStream.writeIntLe(value: Int) {
            writeShortLe(value and 0xFFFF)
            writeShortLe(value ushr 16)
        }

        /**
         * Writes the low byte, then the high byte.
         */
        private fun DataOutputStream.writeShortLe(value: Int) {
            write(value and 0xFF)
            write(value shr 8 and 0xFF)
        }
    }

    /**
     * Reads bits most significant first from any bit position. The position is a Long counted from
     * start × 8.
     */
    private class BitReader(private val bytes: ByteArray, start: Int) {
        private var bit = start * 8L

        fun read(count: Int): Int {
            var value = 0
            repeat(count) {
                val byte = bytes[(bit / 8).toInt()].toInt()
                // Each bit is shifted in at the bottom, so bits 1, 0, 1 read as 5.
                value = (value shl 1) or (byte shr (7 - (bit % 8).toInt()) and 1)
                bit++
            }
            return value
        }

        fun skip(count: Int) {
            bit += count
        }
    }
}
