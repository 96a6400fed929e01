/*
 * Drives a ringtone trimming editor: it copies the chosen ringtone to a temp file, decodes it into
 * a SoundFile on a background thread, and hands the result to a WaveformView. After that it keeps
 * the start and end marker positions, the scroll offset and the playback state in step, all in
 * waveform pixels. Marker and waveform touch callbacks change those values and then call
 * updateDisplay, which moves the playhead, eases or flings the offset and lays out the two
 * MarkerViews. A main-looper Handler reruns a runnable every 100 ms to refresh the Compose time
 * texts. Saving cuts the frames between the markers to MP3, or to WAV if that fails, on another
 * thread, renames the ringtone and navigates on. setWaveformView, setStartMarker and setEndMarker
 * must be called before initializeEditor, because updateDisplay dereferences all three with !!.
 */
package ringtone

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import audio.RingtoneInfo
import audio.RingtonePlayer
import com.eldaza.apps.MainActivity
import com.eldaza.apps.MarkerView
import com.eldaza.apps.WaveformView
import com.eldaza.apps.soundfile.SoundFile
import com.bestappsfree.annoyingsoundsringtonesfree.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import data.FileHelper
import data.RingtoneStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Ringtone
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Positions are kept as waveform pixels at the current zoom; they become seconds, frames or
 * playback units only through WaveformView conversions. The context is held only weakly and is
 * cast to MainActivity wherever it is used.
 */
class EditViewModel(
    context: Context,
    private val sharedViewModel: SelectedRingtoneViewModel
) : ViewModel(), ErrorHandler, MarkerView.MarkerListener, WaveformView.WaveformListener {

    // Reported geometry
    private var viewWidth           = 0
    /**
     * Largest pixel position at the current zoom, taken from the waveform view. Every clamp uses
     * it, and it stays 0 until a sound file has been set on the view.
     */
    private var maxPos              = 0

    // Marker positions (pixels)
    private var startPos            = 0
    /**
     * Most movement handlers keep endPos at or after startPos and within 0..maxPos.
     */
    private var endPos              = 0
    /**
     * These flags mirror the markers' alpha, so updateDisplay changes alpha only when visibility
     * actually flips.
     */
    private var startMarkerVisible  = false
    private var endMarkerVisible    = false
    /**
     * Last values written to the time texts; updateRunnable reformats a time only when its
     * position differs, and -1 forces a refresh.
     */
    private var lastStartPos        = 0
    private var lastEndPos          = 0

    // View offset control
    private var offset              = 0
    /**
     * Target that updateDisplay eases offset toward, a step at a time, when there is no fling.
     */
    private var offsetGoal          = 0
    /**
     * Fling velocity; each updateDisplay call adds a thirtieth of it to offset and shrinks it by
     * 80 toward zero.
     */
    private var offsetVelocity      = 0

    // Playback
    private var playbackPos         = 0
    /**
     * Playback position at which updateDisplay stops playback; playFrom sets it from the
     * selection.
     */
    private var playbackLimit       = 0
    /**
     * Bound to the main looper in initializeEditor; work from the load and save threads reaches
     * the UI through it.
     */
    private var handler             : Handler?              = null
    private var player              : RingtonePlayer?        = null

    // Touch handling
    private var dragging            = false
    /**
     * Snapshots taken when a touch starts; drag deltas are measured against them, not against the
     * previous event.
     */
    private var dragStartPos        = 0f
    private var dragStartOffset     = 0
    private var dragStartStart      = 0
    private var dragStartEnd        = 0
    private var dragStartTime       = 0L

    // Dimensions
    private var density             = 0f
    /**
     * Both horizontal marker offsets come out as 0 whatever the density.
     */
    private var markerLeftOffset    = 0
    private var markerRightOffset   = 0
    private var markerTopMargin     = 0
    private var markerBottomMargin  = 0

    // Threads
    private var loadThread          : Thread? = null
    private var extraThread         : Thread? = null
    private var saveThread          : Thread? = null
    /**
     * Time of the last progress update, used to throttle progress to one update per 100 ms.
     */
    private var lastUpdateTime      = 0L
    /**
     * The progress listener returns this value to SoundFile on each call; cancelLoading and
     * releaseResources set it to false.
     */
    private var loading             = false
    private var saving              = false
    /**
     * Distinguishes a user cancel from a release when the load thread finishes.
     */
    private var cancelled           = false

    // State
    private var dialog              : AlertDialog?  = null
    private var soundFile           : SoundFile?    = null
    private var tempFile            : File?         = null
    private lateinit var ringtoneForEdit: Ringtone
    private var artist              : String?       = null
    private var title               : String?       = null

    // References
    private var waveformView        : WaveformView?     = null
    private var layout              : RelativeLayout?   = null
    private var startMarker         : MarkerView?       = null
    private var endMarker           : MarkerView?       = null
    private var markerMoved         = false

    // Compose State
    private val processingState     = mutableStateOf(false)
    /**
     * Null stands for an indeterminate progress indicator; a number is the fraction decoded.
     */
    private val loadProgress        = mutableStateOf<Float?>(null)
    private val startTimeText       = mutableStateOf("00:00:00")
    private val endTimeText         = mutableStateOf("00:00:00")
    private val selectionDurationText = mutableStateOf("00:00:00")
    private val titleText           = mutableStateOf("")
    private val statusText          = mutableStateOf("")
    private val playingState        = mutableStateOf(false)

    /**
     * A weak reference, so the view model does not keep the activity alive.
     */
    private val contextRef          = WeakReference(context)

    // Constants
    private val scale               = 0.01
    private val folderName          = "MP3 Ringtones"
    /**
     * Added with a millisecond timestamp to the titles of saved edits.
     */
    private val editedSuffix        = "_edited_"

    // UI update runnable
    private val updateRunnable = object : Runnable {
        override fun run() {
            if (startPos != lastStartPos) {
                setStartTimeText(formatTime(startPos))
                lastStartPos = startPos
            }
            if (endPos != lastEndPos) {
                setEndTimeText(formatTime(endPos))
                lastEndPos = endPos
            }
            // The duration is recomputed on every tick; for example, start 100 px and end 350 px
            // formats the seconds of 250 px.
            setSelectionDurationText(formatTime(endPos - startPos))
            handler!!.postDelayed(this, 100)
        }
    }

    // ─── Waveform display ──────────────────────────────────────────────────────

    private fun initWaveform() {
        val metrics = DisplayMetrics()
        val ctx     = contextRef.get() as? MainActivity
        ctx?.windowManager?.defaultDisplay?.getMetrics(metrics)
        density             = metrics.density
        markerLeftOffset    = (this.density * 0f).toInt()
        markerRightOffset   = (this.density * 0f).toInt()
        // Vertical marker margins are 15 dp in pixels; at density 2.0 that is 30 px.
        markerTopMargin     = (this.density * 15f).toInt()
        markerBottomMargin  = (this.density * 15f).toInt()

        endProcessing()

        maxPos      = 0
        // -1 never equals a real position, so the first runnable tick writes both time texts.
        lastStartPos = -1
        lastEndPos   = -1

        // initializeEditor clears soundFile just before calling this, so the block is skipped
        // there; finishOpeningSoundFile does the real waveform setup.
        if (soundFile != null && !waveformView!!.isInitialized()) {
            waveformView?.setSoundFile(soundFile)
            waveformView?.setDensity(density)
            maxPos = waveformView?.getMaxPos() ?: 0
        }

        // Markers start as visible, so updateDisplay only has to hide the ones that scroll off the
        // left edge.
        startMarkerVisible = true
        endMarkerVisible   = true

        updateDisplay()
    }

    // ─── Marker movement ───────────────────────────────────────────────────────

    fun moveEndLeft() {
        // Stops at startPos, so this button never makes the selection negative.
        if (endPos > startPos) endPos--
        updateDisplay()
    }

    fun moveEndRight() {
        // Capped at maxPos, the end of the waveform at the current zoom.
        if (endPos < maxPos) endPos++
        updateDisplay()
    }

    // ─── Zoom ──────────────────────────────────────────────────────────────────

    fun zoomIn(wheel: Boolean) = applyZoomIn(wheel)
    fun zoomOut(wheel: Boolean) = applyZoomOut(wheel)

    // ─── Error ─────────────────────────────────────────────────────────────────

    fun showError(exception: Exception) {
        // Runs onError on the main dispatcher, so the load and save threads may call this
        // directly.
        viewModelScope.launch(Dispatchers.Main) {
            onError(exception)
        }
    }

    // ─── Play from position ────────────────────────────────────────────────────

    @Synchronized
    fun playFrom(pos: Int) {
        if (isPlaying()) { stopPlayback(); return }
        if (player == null) return
        try {
            playbackPos   = waveformView?.pixelsToPlayback(pos) ?: 0
            // The stop point depends on where the tap falls. With a selection of 100..300 px, a
            // tap at 50 plays up to 100, a tap at 400 plays to maxPos, and a tap at 200 plays to
            // 300.
            playbackLimit = when {
                pos < startPos -> waveformView?.pixelsToPlayback(startPos) ?: 0
                pos > endPos   -> waveformView?.pixelsToPlayback(maxPos) ?: 0
                else           -> waveformView?.pixelsToPlayback(endPos) ?: 0
            }
            // Completion resets the playing flag and the playhead, just as reaching the limit
            // does.
            player?.onCompletion = Runnable { stopPlayback() }
            setPlaying(true)
            player?.seekTo(playbackPos)
            player?.play()
            updateDisplay()
        } catch (e: Exception) {
            (contextRef.get() as MainActivity).runOnUiThread {
                showError(Exception(e))
            }
        }
    }

    fun playFromStart() = playFrom(startPos)

    // ─── Cancel loading ────────────────────────────────────────────────────────

    fun cancelLoading() {
        // The next progress callback returns false to SoundFile; cancelled makes the load thread
        // pop the back stack instead of showing the waveform.
        loading   = false
        cancelled = true
    }

    // ─── Marker moves ──────────────────────────────────────────────────────────

    fun moveStartLeft() {
        if (startPos > 0) startPos--
        updateDisplay()
    }

    fun moveStartRight() {
        if (startPos < endPos) startPos++
        updateDisplay()
    }

    // ─── Zoom buttons ──────────────────────────────────────────────────────────

    fun zoomInButton() = zoomToSelection()
    fun zoomOutButton() = zoomToSelectionFull()

    // ─── Resource release ──────────────────────────────────────────────────────

    fun releaseResources() {
        // The flags are cleared before joining, so a running decode sees loading as false through
        // the listener. The joins then block the caller until each worker ends.
        loading = false
        saving  = false
        handler?.removeCallbacks(updateRunnable)
        joinThread(loadThread)
        joinThread(extraThread)
        joinThread(saveThread)
        loadThread  = null
        extraThread = null
        saveThread  = null
        dialog?.dismiss()
        dialog = null
        // Stops the player only if it is playing or paused, then releases it and drops the
        // reference.
        player?.let { p ->
            if (p.isPlaying() || p.isPaused()) p.stop()
        }
        player?.release()
        player = null
    }

    // ─── Initial selection ─────────────────────────────────────────────────────

    private fun initStartEndPositions() {
        // The initial selection is the first 10 seconds; finishOpeningSoundFile clamps endPos to
        // maxPos for shorter sounds.
        startPos = waveformView?.secondsToPixels(0.0) ?: 0
        endPos   = waveformView?.secondsToPixels(10.0) ?: 0
    }

    // ─── Save trimmed ringtone ─────────────────────────────────────────────────

    fun saveTrimmedRingtone() {
        if (isPlaying()) stopPlayback()

        // Pixels are turned into seconds and then frames on the calling thread, so moving a marker
        // during the save does not change the cut.
        val startTime = waveformView!!.pixelsToSeconds(startPos)
        val endTime   = waveformView!!.pixelsToSeconds(endPos)
        val startFrame = waveformView?.secondsToFrames(startTime) ?: 0
        val endFrame   = waveformView?.secondsToFrames(endTime)   ?: 0

        // Passing true leaves loadProgress null, while loading passes false and starts it at 0.
        beginProcessing(true)

        saveThread = Thread {
            val filesDir = (contextRef.get() as MainActivity).filesDir
            // Always writes to the same name in the app's files directory, so each save overwrites
            // the previous output.
            var outFile = File(filesDir, "temp.mp3")
            try {
                soundFile!!.cutAsMp3(outFile, startFrame, endFrame - startFrame)
            } catch (e: Exception) {
                if (outFile.exists()) outFile.delete()
                e.printStackTrace()
                Log.e("appdebug", "Error: Failed to create " + outFile.absolutePath)
                FirebaseCrashlytics.getInstance().recordException(e)
                // After the MP3 cut fails, the partial file is deleted and the same frame range is
                // written as WAV.
                outFile = File(filesDir, "temp.wav")
                try {
                    soundFile?.cutAsWav(outFile, startFrame, endFrame - startFrame)
                } catch (e2: Exception) {
                    endProcessing()
                    if (outFile.exists()) outFile.delete()
                    showError(e2)
                    // Ends the thread lambda; processing has already been ended and the error
                    // reported.
                    return@Thread
                }
            }

            try {
                // Decodes the written file again with a listener that never cancels. An exception
                // here aborts the save before the ringtone is changed.
                SoundFile.create(outFile.absolutePath) { true }
                ringtoneForEdit.setUri(Uri.fromFile(outFile).toString())
                // A repeat edit keeps the title only up to its first underscore. For example,
                // "Bell_edited_123" becomes "Bell_edited_" plus the current milliseconds, and
                // "My_Bell_edited_123" becomes "My_edited_" plus the current milliseconds.
                if (ringtoneForEdit.title.contains(editedSuffix)) {
                    val name = ringtoneForEdit.title
                    ringtoneForEdit.title = name.substring(0, ringtoneForEdit.title.indexOf("_")) + editedSuffix + System.currentTimeMillis()
                } else {
                    ringtoneForEdit.title = ringtoneForEdit.title + editedSuffix + System.currentTimeMillis()
                }
            } catch (e: Exception) {
                endProcessing()
                showError(e)
                return@Thread
            }

            endProcessing()
            // The result is checked and acted on from the main thread.
            handler?.post { onEditedFileReady(outFile) }
        }
        saveThread!!.start()
    }

    // ─── Setters ───────────────────────────────────────────────────────────────

    fun setStatusText(text: String)                             { statusText.value = text }
    fun setEndMarker(m: MarkerView)                             { endMarker = m }
    fun setEndTimeText(text: String)                            { endTimeText.value = text }
    fun setPlaying(b: Boolean)                                  { playingState.value = b }
    fun setSelectionDurationText(text: String)                  { selectionDurationText.value = text }
    fun setStartMarker(s: MarkerView)                           { startMarker = s }
    fun setStartTimeText(text: String)                          { startTimeText.value = text }

    // ─── Getters ───────────────────────────────────────────────────────────────

    fun getSharedViewModel(): SelectedRingtoneViewModel = sharedViewModel
    fun getStatusText(): String              = statusText.value
    fun getEndMarker(): MarkerView?          = endMarker
    fun getEndTimeText(): String             = endTimeText.value
    fun isPlaying(): Boolean                 = playingState.value
    fun getSelectionDurationText(): String   = selectionDurationText.value
    fun getStartMarker(): MarkerView?        = startMarker
    fun getStartTimeText(): String           = startTimeText.value
    fun getTitleText(): String               = titleText.value
    fun getWaveformView(): WaveformView?     = waveformView
    fun getLoadProgress(): Float?            = loadProgress.value
    fun isProcessing(): Boolean              = processingState.value
    fun getEditedSuffix(): String            = editedSuffix

    // ─── MarkerView.MarkerListener ──────────────────────────────────────────────

    override fun onMarkerDragStart(m: MarkerView?, pos: Float) {
        dragging      = true
        dragStartPos  = pos
        dragStartStart = startPos
        dragStartEnd   = endPos
    }

    /**
     * The delta is measured from the start of the drag. Dragging the start marker shifts both
     * ends, each clamped on its own, so the selection can shrink at an edge: start 100, end 300,
     * maxPos 350 and delta +100 give 200..350.
     */
    override fun onMarkerDrag(marker: MarkerView, pos: Float) {
        val delta = pos - dragStartPos
        if (marker == startMarker) {
            startPos = clampToMax((dragStartStart + delta).toInt())
            endPos   = clampToMax((dragStartEnd + delta).toInt())
        } else {
            endPos = clampToMax((dragStartEnd + delta).toInt())
            // The end marker cannot be dragged before the start marker.
            if (endPos < startPos) endPos = startPos
        }
        updateDisplay()
    }

    /**
     * dragging is cleared first because setScrollTarget ignores requests while it is true.
     */
    override fun onMarkerDragEnd(marker: MarkerView) {
        dragging = false
        if (marker == startMarker) centerOnStartMarker() else centerOnEndMarker()
    }

    /**
     * Clearing markerMoved lets onWaveformLaidOut drive the scroll again; the delayed
     * updateDisplay takes the first step toward the new target.
     */
    override fun onMarkerReleased(marker: MarkerView) {
        markerMoved = false
        if (marker == startMarker) setOffsetToStart() else setOffsetToEnd()
        handler?.postDelayed({ updateDisplay() }, 100)
    }

    override fun onMarkerEnter(view: MarkerView?) {}

    // Moves the marker right by the given number of pixels; the start marker drags the end marker along
    override fun onMarkerRight(marker: MarkerView, velocity: Int) {
        // While markerMoved is true, onWaveformLaidOut does not call updateDisplay just to reach
        // the scroll target.
        markerMoved = true
        if (marker == startMarker) {
            val saveStart = startPos
            startPos += velocity
            if (startPos > maxPos) startPos = maxPos
            // The end shifts by how far the start really moved after clamping. With start 90, end
            // 95, maxPos 100 and velocity 20, start becomes 100 and end becomes 105, then it is
            // capped to 100.
            endPos += startPos - saveStart
            if (endPos > maxPos) endPos = maxPos
            centerOnStartMarker()
        }
        if (marker == endMarker) {
            endPos += velocity
            if (endPos > maxPos) endPos = maxPos
            centerOnEndMarker()
        }
        updateDisplay()
    }

    // Moves the marker left by the given number of pixels; the start marker drags the end marker along
    override fun onMarkerLeft(marker: MarkerView, velocity: Int) {
        markerMoved = true
        if (marker == startMarker) {
            val saveStart = startPos
            // The start is clamped at 0 and the end moves back by the same actual distance, so the
            // selection length is kept unless the end hits a bound.
            startPos = clampToMax(startPos - velocity)
            endPos   = clampToMax(endPos - (saveStart - startPos))
            centerOnStartMarker()
        }
        if (marker == endMarker) {
            // When the selection is empty, moving the end left pulls the start along with it,
            // keeping both markers together.
            if (endPos == startPos) {
                startPos = clampToMax(startPos - velocity)
                endPos   = startPos
            } else {
                endPos = clampToMax(endPos - velocity)
            }
            centerOnEndMarker()
        }
        updateDisplay()
    }

    // ─── Scroll helpers ────────────────────────────────────────────────────────

    private fun clampToMax(pos: Int): Int = when {
        pos < 0      -> 0
        pos > maxPos -> maxPos
        else         -> pos
    }

    /**
     * Targets an offset that puts the marker in the horizontal middle of the view.
     */
    private fun centerOnStartMarker()   { scrollTo(startPos - viewWidth / 2) }
    private fun centerOnEndMarker()      { scrollTo(endPos   - viewWidth / 2) }
    private fun setOffsetToStart()       { setScrollTarget(startPos - viewWidth / 2) }
    private fun setOffsetToEnd()         { setScrollTarget(endPos   - viewWidth / 2) }

    private fun scrollTo(pos: Int) {
        setScrollTarget(pos)
        updateDisplay()
    }

    /**
     * Ignored while dragging. The target is capped so that its middle stays within maxPos, then
     * floored at 0: with maxPos 1000, viewWidth 400 and pos 900, the goal becomes 800. A sound
     * shorter than half the view gives 0.
     */
    private fun setScrollTarget(pos: Int) {
        if (dragging) return
        offsetGoal = pos
        if ((offsetGoal + (viewWidth / 2)) > maxPos) offsetGoal = maxPos - viewWidth / 2
        if (offsetGoal < 0) offsetGoal = 0
    }

    // ─── WaveformListener ──────────────────────────────────────────────────────

    override fun onWaveformTouchStart(x: Float) {
        // Stops any fling and records the time, so onWaveformTouchUp can tell a tap from a drag.
        dragging      = true
        dragStartPos  = x
        dragStartOffset = offset
        offsetVelocity  = 0
        dragStartTime   = currentTimeMillis()
    }

    /**
     * The velocity is negated because swiping left moves forward through the waveform; dragging is
     * cleared so updateDisplay applies the fling.
     */
    override fun onWaveformFling(xVelocity: Float) {
        dragging         = false
        offsetGoal       = offset
        offsetVelocity   = (-xVelocity).toInt()
        updateDisplay()
    }

    override fun onWaveformTouchUp() {
        dragging = false
        offsetGoal = offset

        // A touch shorter than 300 ms counts as a tap. dragStartPos plus offset converts the view
        // x into a waveform pixel.
        if (currentTimeMillis() - dragStartTime < 300) {
            if (isPlaying()) {
                val pos = waveformView?.pixelsToPlayback((dragStartPos + offset).toInt()) ?: 0
                // While playing, a tap between the current start of playback and the limit seeks
                // there; any other tap stops playback.
                if (pos < playbackLimit && playbackPos <= pos) {
                    player?.seekTo(pos)
                } else {
                    stopPlayback()
                }
            } else {
                playFrom((dragStartPos + offset).toInt())
            }
        }
    }

    override fun onWaveformIdle() {}

    /**
     * Refreshes the view width, then calls updateDisplay only while something is still moving: the
     * offset is short of its goal with no marker moved, playback is running, or a fling is active.
     */
    override fun onWaveformLaidOut() {
        viewWidth = waveformView?.getMeasuredWidth() ?: 0
        when {
            offsetGoal != offset && !markerMoved -> updateDisplay()
            isPlaying()                         -> updateDisplay()
            offsetVelocity != 0                 -> updateDisplay()
        }
    }

    override fun onWaveformDrag(x: Float) {
        // The offset moves opposite to the finger, measured from the offset at touch start and
        // clamped to 0..maxPos.
        offset = clampToMax((dragStartOffset + (dragStartPos - x)).toInt())
        updateDisplay()
    }

    override fun onWaveformRelease() {
        markerMoved = false
        updateDisplay()
    }

    // ─── UI update ─────────────────────────────────────────────────────────────

    @Synchronized
    private fun updateDisplay() {
        if (isPlaying()) {
            val now = player?.getPosition() ?: 0
            val playbackPixel = waveformView?.playbackToPixel(now) ?: 0
            waveformView?.setPlayback(playbackPixel)
            setScrollTarget(playbackPixel - viewWidth / 2)
            if (now >= playbackLimit) stopPlayback()
        }

        if (!dragging) {
            when {
                offsetVelocity != 0 -> {
                    // Fling step: velocity 300 adds 10 px and leaves 220. The next calls add 7, 4
                    // and 2 px as the velocity drops through 140 and 60 to 0, and hitting either
                    // bound stops the fling.
                    offset += offsetVelocity / 30
                    offsetVelocity = when {
                        offsetVelocity > 80 -> offsetVelocity - 80
                        offsetVelocity < -80 -> offsetVelocity + 80
                        else                -> 0
                    }
                    if ((offset + viewWidth / 2) > maxPos) { offset = maxPos - viewWidth / 2; offsetVelocity = 0 }
                    if (offset < 0) { offset = 0; offsetVelocity = 0 }
                    offsetGoal = offset
                }
                else -> {
                    // Eases toward the goal: a tenth of the gap when it is over 10 px, otherwise 1
                    // px. A gap of 55 moves 5 px and a gap of 7 moves 1 px.
                    val diff = offsetGoal - offset
                    offset += when {
                        diff > 10 -> diff / 10
                        diff > 0 -> 1
                        diff < -10 -> diff / 10
                        diff < 0 -> -1
                        else -> 0
                    }
                }
            }
        }

        waveformView?.setSelection(startPos, endPos, offset)
        waveformView?.invalidate()

        // The start marker's x in view coordinates. Once its right edge is left of the view it is
        // hidden and pinned at 0.
        var startLayout = startPos - offset - markerLeftOffset
        if (startLayout + startMarker!!.width >= 0) {
            if (!startMarkerVisible) {
                // Reappearance is posted to the handler rather than applied inside this layout
                // pass.
                handler?.postDelayed({
                    startMarkerVisible = true
                    startMarker?.alpha  = 1.0f
                }, 0L)
            }
        } else {
            if (startMarkerVisible) {
                startMarker?.alpha = 0.0f
                startMarkerVisible = false
            }
            startLayout = 0
        }

        // The end marker is placed so that its right edge sits at endPos.
        var endLayout = endPos - offset - endMarker!!.width + markerRightOffset
        if (endLayout + endMarker!!.width >= 0) {
            if (!endMarkerVisible) {
                handler?.postDelayed({
                    endMarkerVisible = true
                    endMarker?.alpha  = 1.0f
                }, 0L)
            }
        } else {
            if (endMarkerVisible) {
                endMarker?.alpha = 0.0f
                endMarkerVisible = false
            }
            endLayout = 0
        }

        var lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.setMargins(startLayout, markerTopMargin, -startMarker!!.width, -startMarker!!.height)
        startMarker?.layoutParams = lp

        lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The end marker sits at the bottom of the waveform, above the bottom margin.
        lp.setMargins(endLayout, waveformView!!.measuredHeight - endMarker!!.height - markerBottomMargin, -startMarker!!.width, -startMarker!!.height)
        endMarker?.layoutParams = lp
    }

    // ─── Playback stop ─────────────────────────────────────────────────────────

    @Synchronized
    private fun stopPlayback() {
        player?.let { p ->
            if (p.isPlaying()) p.pause()
        }
        waveformView?.setPlayback(-1)
        setPlaying(false)
    }

    // ─── Load / Finish ─────────────────────────────────────────────────────────

    private fun loadFromFile() {
        // The copy to a temp file runs on the calling thread before decoding starts.
        tempFile = FileHelper.copyToTemp(Uri.parse(ringtoneForEdit.getUri()), "temp", contextRef.get() as MainActivity)
        Log.d("appdebug", "loadFromFile: ")
        val info = RingtoneInfo(contextRef.get() as MainActivity, ringtoneForEdit)
        title  = info.title
        artist = info.artist
        setTitleText(title ?: "")

        lastUpdateTime = currentTimeMillis()
        loading        = true
        cancelled      = false
        beginProcessing(false)

        // Progress reaches the UI at most every 100 ms. Returning loading is how cancelLoading and
        // releaseResources reach the decoder.
        val listener = SoundFile.ProgressListener { fractionComplete ->
            val now = currentTimeMillis()
            if (now - lastUpdateTime > 100) {
                setLoadProgress(fractionComplete.toFloat())
                lastUpdateTime = now
            }
            loading
        }

        loadThread = Thread {
            try {
                soundFile = SoundFile.create(tempFile?.absolutePath, listener)
                // A null result is reported by extension: a name without a dot gives the
                // no-extension message, while "temp.ogg" gives the bad-extension message followed
                // by "ogg".
                if (soundFile == null) {
                    Log.d("appdebug", "run: mSoundFile is null")
                    endProcessing()
                    val ext = tempFile?.name?.lowercase(Locale.getDefault())
                        ?.split(Regex("\\."))
                        ?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()
                    var error = if (ext != null && ext.size < 2) {
                        (contextRef.get() as MainActivity).resources.getString(R.string.no_extension_error)
                    } else {
                        (contextRef.get() as MainActivity).resources.getString(R.string.bad_extension_error) + " " + ext!![ext.size - 1]
                    }
                    showError(Exception(error))
                    return@Thread
                }
                // The player is built on the load thread as soon as decoding succeeds.
                player = RingtonePlayer(soundFile!!)
            } catch (e: Exception) {
                endProcessing()
                showError(e)
                return@Thread
            }

            // If loading was cleared without a cancel, as releaseResources does, nothing is
            // posted.
            if (loading) {
                handler?.post {
                    finishOpeningSoundFile()
                    endProcessing()
                }
            } else if (cancelled) {
                handler?.post {
                    sharedViewModel.getNavController()?.popBackStack()
                    releaseResources()
                }
            }
        }
        loadThread!!.start()
    }

    /**
     * Runs on the main thread. It gives the decoded sound to the view, resets drag and scroll
     * state, sets the initial selection and writes the status line.
     */
    private fun finishOpeningSoundFile() {
        Log.d("appdebug", "finishOpeningSoundFile: mSoundFile = $soundFile")
        layout?.visibility = View.VISIBLE
        waveformView?.setSoundFile(soundFile)
        waveformView?.setDensity(density)
        maxPos = waveformView?.getMaxPos() ?: 0

        lastStartPos = -1
        lastEndPos   = -1
        dragging     = false
        offset   = 0
        offsetGoal = 0
        offsetVelocity = 0

        initStartEndPositions()
        if (endPos > maxPos) endPos = maxPos

        val ext     = soundFile?.getFileType()
        val sampleRate = soundFile?.getSampleRate()
        val bitrate = soundFile?.getBitrate()
        val duration = formatTime(maxPos)
        // For example "mp3, 44100 Hz, 128 kbps, 02:15:50 " for a sound of 135.5 seconds.
        setStatusText("$ext, $sampleRate Hz, $bitrate kbps, $duration ")
        updateDisplay()
    }

    // ─── Helpers ───────────────────────────────────────────────────────────────

    private fun formatTime(pixels: Int): String = waveformView?.let { wv ->
        if (wv.isLoaded()) {
            val time = wv.pixelsToSeconds(pixels)
            val minutes = (time / 60).toInt()
            val secs = (time % 60).toInt()
            val hundredths = ((time % 1) * 100).toInt()
            String.format(Locale.US, "%02d:%02d:%02d", minutes, secs, hundredths)
        } else {
            "00:00:00"
        }
    } ?: "00:00:00"

    /**
     * Based on nanoTime, so the 100 ms and 300 ms intervals are not affected by wall-clock
     * changes.
     */
    private fun currentTimeMillis(): Long = System.nanoTime() / 1_000_000

    /**
     * Blocks until the thread ends; an interrupt just stops the wait.
     */
    private fun joinThread(t: Thread?) {
        if (t != null && t.isAlive) {
            try { t.join() } catch (_: InterruptedException) { }
        }
    }

    private fun beginProcessing(determinate: Boolean) {
        setProcessing(true)
        setLoadProgress(if (determinate) null else 0f)
    }

    private fun endProcessing() {
        setProcessing(false)
    }

    fun setProcessing(value: Boolean) {
        processingState.value = value
    }

    fun setLoadProgress(value: Float?) {
        loadProgress.value = value
    }

    fun setTitleText(text: String) {
        titleText.value = text
    }

    fun setLayout(l: RelativeLayout) {
        layout = l
    }

    fun setWaveformView(w: WaveformView) {
        waveformView = w
    }

    // ─── Zoom to selection ─────────────────────────────────────────────────────

    override fun zoomToSelection() {
        if (waveformView?.hasSelection() == true) {
            waveformView?.zoomToSelection()
            startPos = waveformView?.getStart() ?: 0
            endPos   = waveformView?.getEnd() ?: 0
            maxPos   = waveformView?.getMaxPos() ?: 0
            offset   = waveformView?.getStart() ?: 0
            offsetGoal = offset
            updateDisplay()
        }
    }

    /**
     * Same re-reading as zoomToSelection, after returning to the full zoom.
     */
    override fun zoomToSelectionFull() {
        if (waveformView?.canZoomFull() == true) {
            waveformView?.zoomToFull()
            startPos = waveformView?.getStart() ?: 0
            endPos   = waveformView?.getEnd() ?: 0
            maxPos   = waveformView?.getMaxPos() ?: 0
            offset   = waveformView?.getStart() ?: 0
            offsetGoal = offset
            updateDisplay()
        }
    }

    /**
     * Stops playback first; positions are not re-read from the view here.
     */
    fun applyZoomIn(keepFrame: Boolean) {
        stopPlayback()
        waveformView?.zoomIn(keepFrame)
        waveformView?.setDensity(density)
    }

    fun applyZoomOut(keepFrame: Boolean) {
        stopPlayback()
        waveformView?.zoomOut(keepFrame)
        waveformView?.setDensity(density)
    }

    private fun onEditedFileReady(file: File) {
        // Output of 512 bytes or less is deleted and reported as too small, and the editor stays
        // open.
        if (file.length() <= 512) {
            file.delete()
            val ctx = contextRef.get() as MainActivity
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle(R.string.alert_title_failure)
                .setMessage(R.string.too_small_error)
                .setPositiveButton(R.string.alert_ok_button, null)
                .setCancelable(false)
                .show()
        } else {
            sharedViewModel.selectRingtone(ringtoneForEdit)

            sharedViewModel.isPlaybackAllowed = true
            // If the current destination is already the options screen, that entry is replaced;
            // otherwise the editor entry is popped, so going back does not return to the editor.
            sharedViewModel.getNavController()?.navigate("RINGTONE_OPTIONS") {
                val navController = sharedViewModel.getNavController()

                if (navController?.currentBackStackEntry?.destination?.route == "RINGTONE_OPTIONS") {
                    popUpTo("RINGTONE_OPTIONS") {
                        inclusive = true
                    }
                } else {
                    popUpTo("EDIT_RINGTONE") {
                        inclusive = true
                    }
                }
            }
            // Released only after navigating away; the too-small branch keeps the editor alive.
            releaseResources()
        }
    }

    // ─── Init ──────────────────────────────────────────────────────────────────

    fun initializeEditor() {
        Log.v("appdebug", "Edit view model initialized")
        player = null
        setPlaying(false)
        setStatusText("")
        dialog       = null
        loadThread   = null
        extraThread  = null
        saveThread   = null
        ringtoneForEdit  = RingtoneStore.getRingtoneForEdit()
        soundFile    = null
        markerMoved  = false
        handler = Handler(Looper.getMainLooper())
        initWaveform()
        handler?.postDelayed(updateRunnable, 100)
        loadFromFile()
    }

    /**
     * Releasing here joins any running worker threads when the view model is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        Log.v("appdebug", "EditViewModel onCleared")
        releaseResources()
    }
}
