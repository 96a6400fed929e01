/*
 * Holds a SoundFile and a ladder of pixels-per-frame scales. Every position it stores or returns
 * (selection, offset, playback) is a pixel at the current level, and the helpers convert those to
 * frames, seconds or milliseconds through the file's frame rate. The owner feeds it with
 * setSoundFile, setSelection and setPlayback and reacts to the listener. Touches only report x,
 * and the view changes its own positions only when zooming. onDraw calls onWaveformIdle or
 * onWaveformLaidOut, so the owner learns whether there was anything to draw.
 */
package com.eldaza.apps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.eldaza.apps.soundfile.SoundFile
import kotlin.math.pow

/**
 * Draws a sound file's frame gains as vertical bars, one column per pixel, with the selection
 * and the playback position. Positions are pixels at the current zoom level; level 0 fits the
 * whole file into the view's width and each further level doubles the scale.
 */
class WaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    interface WaveformListener {
        fun onWaveformTouchStart(x: Float)
        fun onWaveformDrag(x: Float)
        fun onWaveformTouchUp()
        fun onWaveformFling(xVelocity: Float)
        fun onWaveformRelease()
        fun onWaveformIdle()
        fun onWaveformLaidOut()
        fun zoomToSelection()
        fun zoomToSelectionFull()
    }

    private val unselectedPaint = Paint().apply { color = Color.rgb(0x90, 0xA4, 0xAE) }
    private val selectedPaint = Paint().apply { color = Color.rgb(0x15, 0x65, 0xC0) }
    private val playbackPaint = Paint().apply { color = Color.rgb(0xE6, 0x51, 0x00) }
    private val centerPaint = Paint().apply { color = Color.rgb(0x26, 0x32, 0x38) }

    private var soundFile: SoundFile? = null
    private var scales = DoubleArray(0)
    private var zoomLevel = 0
    private var density = 1f
    private var selectionStart = 0
    private var selectionEnd = 0
    /**
     * The waveform pixel shown at the view's left edge.
     */
    private var offset = 0
    /**
     * -1 hides the playback line.
     */
    private var playbackPos = -1
    private var listener: WaveformListener? = null

    /**
     * Only flings come from the detector; down, move and up are handled directly in onTouchEvent.
     */
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.onWaveformFling(velocityX)
            return true
        }
    })

    fun setListener(listener: WaveformListener) {
        this.listener = listener
    }

    fun isInitialized(): Boolean = scales.isNotEmpty()

    fun isLoaded(): Boolean = soundFile != null

    fun setSoundFile(soundFile: SoundFile?) {
        this.soundFile = soundFile
        val frames = soundFile?.getNumFrames() ?: 0
        if (frames == 0) {
            scales = DoubleArray(0)
            return
        }
        // Level 0 spreads all frames over the measured width. For example, 1000 px over 5000
        // frames gives 0.2 px per frame, and level 5 gives 6.4. Before the view is measured, 1 px
        // per frame is used.
        val fit = if (measuredWidth > 0) measuredWidth.toDouble() / frames else 1.0
        // The level resets to 0, but the stored selection and offset are left as they are.
        scales = DoubleArray(ZOOM_LEVELS) { fit * 2.0.pow(it) }
        zoomLevel = 0
    }

    fun setDensity(density: Float) {
        this.density = density
    }

    private val scale: Double
        get() = if (scales.isEmpty()) 1.0 else scales[zoomLevel]

    /**
     * For example, 44100 / 1152 gives about 38.28 frames per second. With no file it falls back to
     * 1.0.
     */
    private val framesPerSecond: Double
        get() = soundFile?.let { it.getSampleRate().toDouble() / it.getSamplesPerFrame() } ?: 1.0

    fun getMaxPos(): Int = ((soundFile?.getNumFrames() ?: 0) * scale).toInt()

    /**
     * Adding 0.5 before toInt rounds non-negative values to the nearest integer. For example, 1.6
     * s at 38.28 frames per second is 61.25, which becomes 61.
     */
    fun secondsToFrames(seconds: Double): Int = (seconds * framesPerSecond + 0.5).toInt()

    fun secondsToPixels(seconds: Double): Int = (seconds * framesPerSecond * scale + 0.5).toInt()

    fun pixelsToSeconds(pixels: Int): Double = pixels / scale / framesPerSecond

    /**
     * Goes from pixels to seconds to milliseconds. For example, 100 px at scale 1 and 38.28 frames
     * per second is about 2612 ms.
     */
    fun pixelsToPlayback(pixels: Int): Int = (pixelsToSeconds(pixels) * 1000.0 + 0.5).toInt()

    fun playbackToPixel(milliseconds: Int): Int = secondsToPixels(milliseconds / 1000.0)

    fun setSelection(start: Int, end: Int, offset: Int) {
        selectionStart = start
        selectionEnd = end
        this.offset = offset
    }

    fun setPlayback(pos: Int) {
        playbackPos = pos
    }

    fun getStart(): Int = selectionStart

    fun getEnd(): Int = selectionEnd

    fun hasSelection(): Boolean = isInitialized() && selectionEnd > selectionStart

    fun canZoomFull(): Boolean = isInitialized() && zoomLevel > 0

    fun zoomIn(keepFrame: Boolean) {
        if (zoomLevel < scales.size - 1) setZoomLevel(zoomLevel + 1, keepFrame)
    }

    fun zoomOut(keepFrame: Boolean) {
        if (zoomLevel > 0) setZoomLevel(zoomLevel - 1, keepFrame)
    }

    /**
     * The deepest level at which the selection still fits into the view.
     */
    fun zoomToSelection() {
        // Turns the selection's width into frames at the current scale, then climbs levels while
        // that many frames still fit the width. It starts from the current level and never zooms
        // out. For example, 200 px at scale 0.2 is 1000 frames, which in 1080 px fits up to scale
        // 0.8.
        val frames = (selectionEnd - selectionStart) / scale
        var level = zoomLevel
        while (level < scales.size - 1 && frames * scales[level + 1] <= width) level++
        setZoomLevel(level, true)
    }

    fun zoomToFull() {
        setZoomLevel(0, true)
    }

    /**
     * With keepFrame, the selection and the offset keep their frames at the new scale.
     */
    private fun setZoomLevel(level: Int, keepFrame: Boolean) {
        // factor must be read before zoomLevel changes, because scale reads the current level.
        // Going from 0.2 to 0.4 doubles each kept position, and toInt truncates.
        val factor = scales[level] / scale
        zoomLevel = level
        if (keepFrame) {
            selectionStart = (selectionStart * factor).toInt()
            selectionEnd = (selectionEnd * factor).toInt()
            offset = (offset * factor).toInt()
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees each event first, so a fling is reported before the up's touch-up and
        // release.
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onWaveformTouchStart(event.x)
            MotionEvent.ACTION_MOVE -> listener?.onWaveformDrag(event.x)
            MotionEvent.ACTION_UP -> {
                listener?.onWaveformTouchUp()
                listener?.onWaveformRelease()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val file = soundFile
        if (file == null || !isInitialized()) {
            listener?.onWaveformIdle()
            return
        }
        val gains = file.getFrameGains()
        // Bar heights are relative to the loudest frame. The minimum of 1 keeps the divisor
        // non-zero, so an all-silent file draws flat.
        val maxGain = (gains.maxOrNull() ?: 0).coerceAtLeast(1)
        val center = height / 2f
        val maxPos = getMaxPos()
        // Draws one line per pixel column. Column x shows the frame under pixel offset + x and
        // stops at the end of the file. Pixels in [selectionStart, selectionEnd) get the selected
        // colour.
        for (x in 0 until width) {
            val pos = offset + x
            if (pos >= maxPos) break
            val frame = (pos / scale).toInt().coerceIn(0, gains.size - 1)
            val half = center * gains[frame] / maxGain
            val paint = if (pos in selectionStart until selectionEnd) selectedPaint else unselectedPaint
            canvas.drawLine(x.toFloat(), center - half, x.toFloat(), center + half, paint)
        }
        canvas.drawLine(0f, center, width.toFloat(), center, centerPaint)
        if (playbackPos >= 0) {
            // Placed relative to the offset and drawn density pixels wide, which is 1 dp.
            val x = (playbackPos - offset).toFloat()
            canvas.drawRect(x, 0f, x + density, height.toFloat(), playbackPaint)
        }
        listener?.onWaveformLaidOut()
    }

    companion object {
        private const val ZOOM_LEVELS = 6
    }
}
