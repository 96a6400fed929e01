/*
 * Opens the editor on "Middle tone" before each test, moves its markers with synthetic touch drags
 * and reads the selection back from the waveform view as a start-to-end pair.
 */
package ringtone

import android.os.SystemClock
import android.view.MotionEvent
import com.eldaza.apps.AppTest
import com.eldaza.apps.MarkerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The marker rules: the start marker drags the end one along, the end one stops at the start, and
 * both stay on the waveform.
 */
@RunWith(RobolectricTestRunner::class)
class EditViewModelMarkerTest : AppTest() {

    private var max = 0

    @Before
    fun openTheEditor() {
        openEditor("Middle tone")
        max = editor().getWaveformView()!!.getMaxPos()
    }

    /**
     * Down, move and up are sent on the UI thread at one height, so only the horizontal offset dx
     * matters; as the asserted values show, one pixel moves a marker by one position.
     */
    private fun drag(marker: MarkerView, dx: Float) = compose.runOnUiThread {
        val t = SystemClock.uptimeMillis()
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f + dx, 10f, 0))
        marker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f + dx, 10f, 0))
    }

    private fun selection() = editor().getWaveformView()!!.let { it.getStart() to it.getEnd() }

    @Test
    fun theStartMarkerDragsTheEndOneAlong() {
        drag(editor().getEndMarker()!!, -100f)
        drag(editor().getStartMarker()!!, 30f)
        // The end goes to max - 100, and moving the start by 30 carries the end by 30 too, to max
        // - 70.
        assertEquals(30 to max - 70, selection())
    }

    @Test
    fun theEndMarkerStopsAtTheStartOne() {
        drag(editor().getStartMarker()!!, 50f)
        drag(editor().getEndMarker()!!, -10_000f)
        assertEquals(50 to 50, selection())
    }

    @Test
    fun theMarkersStayOnTheWaveform() {
        drag(editor().getStartMarker()!!, -10_000f)
        // The end one is carried by -10 000 as well, yet it ends at 0, not below it.
        assertEquals(0 to 0, selection())
        drag(editor().getStartMarker()!!, 10_000f)
        assertEquals(max to max, selection())
    }
}
