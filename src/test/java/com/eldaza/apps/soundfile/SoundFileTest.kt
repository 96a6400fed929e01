/*
 * Checks MP3 and WAV cutting of a SoundFile made from the low tone in the app's resources, writing
 * each cut to a temporary file and reopening it where its frame count is needed.
 */
package com.eldaza.apps.soundfile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class SoundFileTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val tone = SoundFile.create("src/main/res/raw/tone_low.mp3") { true }!!

    private fun cut(start: Int, frames: Int): File =
        folder.newFile().also { tone.cutAsMp3(it, start, frames) }

    private fun reopen(file: File): SoundFile {
        // TemporaryFolder gives its files a .tmp suffix, and create gives null for an extension it
        // does not take, so the copy gets .mp3.
        val mp3 = File(folder.root, "${file.name}.mp3").also { file.copyTo(it) }
        return SoundFile.create(mp3.path) { true }!!
    }

    @Test
    fun mp3CuttingKeepsExactlyTheChosenFrames() {
        val frames = tone.getNumFrames()
        val whole = cut(0, frames).readBytes()
        // Cuts of frames 0 to 9, 10 to 29 and 30 to the end join into the whole-file cut byte for
        // byte, so no cut writes extra bytes around its frames.
        val pieces = cut(0, 10).readBytes() + cut(10, 20).readBytes() + cut(30, frames - 30).readBytes()
        assertArrayEquals(whole, pieces)
        assertEquals(20, reopen(cut(10, 20)).getNumFrames())
        // the tag frame of the encoder is no audio and is left out
        assertEquals(frames, reopen(cut(0, frames)).getNumFrames())
    }

    @Test
    fun aCutPastTheEndStopsAtTheLastFrame() {
        assertEquals(5, reopen(cut(tone.getNumFrames() - 5, 20)).getNumFrames())
    }

    @Test
    fun wavCuttingDecodesTheChosenFrames() {
        val wav = folder.newFile().also { tone.cutAsWav(it, 10, 20) }.readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        val dataBytes = wav.size - 44
        // The first 44 bytes are the standard RIFF/WAVE header, and the rest is 20 frames of
        // samples at 2 bytes each.
        assertEquals(20 * tone.getSamplesPerFrame() * 2, dataBytes)
    }

    @Test
    fun anUnsupportedExtensionGivesNoSoundFile() {
        val ogg = folder.newFile("clip.ogg")
        assertNull(SoundFile.create(ogg.path) { true })
    }
}
