/*
 * Tests where OffsetPopupPositionProvider places a 50×30 popup in a 400×300 window, given an
 * anchor and the offset (20, 10). Left to right, the popup's top-left corner is the anchor's
 * top-left plus the offset. The result is clamped so that the popup stays inside the window. Right
 * to left, the popup ends where left to right would start it.
 */
package app.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import org.junit.Assert.assertEquals
import org.junit.Test

class OffsetPopupPositionProviderTest {

    private val window = IntSize(400, 300)
    private val popup = IntSize(50, 30)

    /**
     * Builds a provider with no callback, so the tests that use it check only the returned
     * position.
     */
    private fun position(anchor: IntRect, direction: LayoutDirection = LayoutDirection.Ltr): IntOffset =
        OffsetPopupPositionProvider(IntOffset(20, 10)).calculatePosition(anchor, window, direction, popup)

    @Test
    fun thePopupSitsAtTheAnchorPlusTheOffsetAndTheCallbackGetsIt() {
        var reported: Pair<IntOffset, IntRect>? = null
        val provider = OffsetPopupPositionProvider(IntOffset(20, 10)) { offset, bounds -> reported = offset to bounds }
        val position = provider.calculatePosition(IntRect(100, 40, 150, 60), window, LayoutDirection.Ltr, popup)
        assertEquals(IntOffset(120, 50), position)
        // The callback gets the offset and the popup's final bounds: (120, 50) plus the 50×30 size
        // gives (120, 50, 170, 80).
        assertEquals(IntOffset(20, 10) to IntRect(120, 50, 170, 80), reported)
    }

    @Test
    fun thePopupStaysInsideTheWindow() {
        // The anchor plus the offset gives (410, 300), which is clamped to 400−50 = 350 and 300−30
        // = 270.
        assertEquals(IntOffset(350, 270), position(IntRect(390, 290, 400, 300)))
        assertEquals(IntOffset(0, 0), position(IntRect(-100, -100, 0, 0)))
    }

    @Test
    fun rightToLeftThePopupEndsAtTheAnchor() {
        // 100 + 20 − 50 = 70, so the right edge is at 120. In the next case, 10 + 20 − 50 = −20 is
        // clamped to 0.
        assertEquals(IntOffset(70, 50), position(IntRect(100, 40, 150, 60), LayoutDirection.Rtl))
        assertEquals(IntOffset(0, 50), position(IntRect(10, 40, 60, 60), LayoutDirection.Rtl))
    }
}
