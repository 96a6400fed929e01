/*
 * Turns input into listener calls and keeps no drag or position state of its own. A touch reports
 * screen x on down and on each move, then drag end and release on up. Arrow keys report a step
 * size, and their key up reports release. A touch also takes focus, so arrow keys reach this
 * marker afterwards. Nothing happens until setListener has been called.
 */
package com.eldaza.apps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * A handle for one end of the selection, drawn as a solid bar. Dragging it, or the arrow keys
 * while it has focus, tell the listener how far it should move; the listener places it.
 */
class MarkerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Drag positions come from rawX, which is in screen coordinates and so does not shift when the
     * listener moves the marker during a drag.
     */
    interface MarkerListener {
        fun onMarkerDragStart(m: MarkerView?, pos: Float)
        fun onMarkerDrag(marker: MarkerView, pos: Float)
        fun onMarkerDragEnd(marker: MarkerView)
        fun onMarkerReleased(marker: MarkerView)
        fun onMarkerEnter(view: MarkerView?)
        fun onMarkerRight(marker: MarkerView, velocity: Int)
        fun onMarkerLeft(marker: MarkerView, velocity: Int)
    }

    private val paint = Paint()
    private var listener: MarkerListener? = null

    /**
     * Being focusable lets requestFocus on touch succeed and lets key events arrive here.
     */
    init {
        isFocusable = true
    }

    fun setListener(listener: MarkerListener) {
        this.listener = listener
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Ignores the parent's measure specs, so the size is 12 by 28 dp whatever the layout asks. At
     * density 3 that is 36 by 84 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension((WIDTH_DP * density).toInt(), (HEIGHT_DP * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    /**
     * Consumes every touch, so the marker keeps getting the move and up events of a drag it
     * started.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                listener?.onMarkerDragStart(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> listener?.onMarkerDrag(this, event.rawX)
            MotionEvent.ACTION_UP -> {
                listener?.onMarkerDragEnd(this)
                listener?.onMarkerReleased(this)
            }
        }
        return true
    }

    /**
     * A held arrow key moves the marker faster the longer it repeats.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Grows by one every two repeats: repeat counts 0 and 1 give 1, 2 and 3 give 2, and 5
        // gives 3.
        val velocity = 1 + event.repeatCount / 2
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> listener?.onMarkerLeft(this, velocity)
            KeyEvent.KEYCODE_DPAD_RIGHT -> listener?.onMarkerRight(this, velocity)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> listener?.onMarkerEnter(this)
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    /**
     * Only the arrow keys end with a release, because center and enter have no key-up callback.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener?.onMarkerReleased(this)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    companion object {
        private const val WIDTH_DP = 12
        private const val HEIGHT_DP = 28
    }
}
