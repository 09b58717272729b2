/*
 * An image view that turns its touches into start, move and end callbacks carrying the finger's
 * screen x coordinate, leaving the listener to decide where the marker goes.
 */
package kr.co.pridera.ringmaker.wave

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * A selection marker over the waveform that reports where it is dragged
 */
class MarkerView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    interface MarkerListener {
        fun markerTouchStart(marker: MarkerView, x: Float)
        fun markerTouchMove(marker: MarkerView, x: Float)
        fun markerTouchEnd(marker: MarkerView)
    }

    private var listener: MarkerListener? = null

    fun setListener(listener: MarkerListener) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // rawX is measured on the screen, not in the view, so it stays steady while the
            // listener moves this view under the finger.
            MotionEvent.ACTION_DOWN -> listener?.markerTouchStart(this, event.rawX)
            MotionEvent.ACTION_MOVE -> listener?.markerTouchMove(this, event.rawX)
            MotionEvent.ACTION_UP -> listener?.markerTouchEnd(this)
        }
        super.onTouchEvent(event)
        // Returning true regardless of super keeps this view receiving the rest of the gesture.
        return true
    }
}
