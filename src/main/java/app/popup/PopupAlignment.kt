package app.popup

/**
 * The popup's left edge on one axis: at the anchor, or in right-to-left layouts ending at it, and
 * moved back inside the window where it would overflow. A popup wider than the window starts at 0.
 */
internal fun alignPopupHorizontally(
    anchorLeft: Int,
    popupContentSize: Int,
    windowSize: Int,
    isLtr: Boolean
): Int {
    val x = if (isLtr) anchorLeft else anchorLeft - popupContentSize
    return keepInside(x, popupContentSize, windowSize)
}

/**
 * The popup's top edge: at the anchor, moved up where it would pass the bottom of the window.
 */
internal fun alignPopupVertically(
    anchorTop: Int,
    popupContentSize: Int,
    windowSize: Int
): Int = keepInside(anchorTop, popupContentSize, windowSize)

private fun keepInside(position: Int, popupContentSize: Int, windowSize: Int): Int =
    position.coerceAtMost(windowSize - popupContentSize).coerceAtLeast(0)
