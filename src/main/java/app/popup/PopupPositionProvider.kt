package app.popup

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup from the anchor's top-left corner shifted by an offset. The offset is read
 * again on every layout pass, so it can move between passes.
 */
public class OffsetPopupPositionProvider(
    private val anchorProvider: () -> IntOffset,
    private val onPositionChanged: ((anchorOffset: IntOffset, popupBounds: IntRect) -> Unit)? = null
) : PopupPositionProvider {

    /**
     * Creates a provider that always uses the given [anchorOffset].
     *
     * @param onPositionChanged A callback to be invoked when the popup's position is calculated,
     * with the anchor offset that was used and the calculated bounds of the popup.
     */
    public constructor(
        anchorOffset: IntOffset,
        onPositionChanged: ((anchorOffset: IntOffset, popupBounds: IntRect) -> Unit)? = null
    ) : this(
        anchorProvider = { anchorOffset },
        onPositionChanged = onPositionChanged
    )

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        // Read once per calculation so that x, y and the callback all use the same offset.
        val actualAnchorOffset = anchorProvider()

        // For example, an anchor left of 100 and an offset x of 20 give an anchorLeft of 120.
        val x =
            alignPopupHorizontally(
                anchorLeft = anchorBounds.left + actualAnchorOffset.x,
                popupContentSize = popupContentSize.width,
                windowSize = windowSize.width,
                isLtr = layoutDirection == LayoutDirection.Ltr
            )
        val y =
            alignPopupVertically(
                anchorTop = anchorBounds.top + actualAnchorOffset.y,
                popupContentSize = popupContentSize.height,
                windowSize = windowSize.height
            )

        val position = IntOffset(x, y)
        // The bounds are the position plus the content size. For example, position (120, 40) and
        // size 200x80 give IntRect(120, 40, 320, 120).
        onPositionChanged?.invoke(actualAnchorOffset, IntRect(position, popupContentSize))
        return position
    }
}
