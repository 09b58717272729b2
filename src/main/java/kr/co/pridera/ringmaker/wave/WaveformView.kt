/*
 * Normalizes a SoundFile's frame gains to 0..1 and draws one vertical line per frame, pixel x
 * showing frame offset + x, coloured by whether it falls in the selection, plus a full-height line
 * at the playback frame. It converts between seconds and pixels from the file's sample rate and
 * samples per frame. Touches and flings go to a listener, while setParameters and setPlayback only
 * store values and redraw.
 */
package kr.co.pridera.ringmaker.wave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile

/**
 * Draws the frame gains of a SoundFile, one pixel a frame, with the selection and the playback position
 */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface WaveformListener {
        fun waveformTouchStart(x: Float)
        fun waveformTouchMove(x: Float)
        fun waveformTouchEnd()
        fun waveformFling(velocityX: Float)
    }

    private var listener: WaveformListener? = null
    private var soundFile: SoundFile? = null
    private var heights = FloatArray(0)
    private var density = 1f
    private var selectionStart = 0
    private var selectionEnd = 0
    private var offset = 0
    private var playbackPos = -1
    private val selectedPaint = Paint().apply { color = Color.rgb(63, 81, 181) }
    private val unselectedPaint = Paint().apply { color = Color.GRAY }
    private val playbackPaint = Paint().apply { color = Color.WHITE }
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.waveformFling(velocityX)
            return true
        }
    })

    fun setListener(listener: WaveformListener) {
        this.listener = listener
    }

    fun setSoundFile(soundFile: SoundFile) {
        this.soundFile = soundFile
        val gains = soundFile.frameGains
        // max is at least 1, so an empty or all-silent file gives zero heights instead of a
        // division by zero; the loudest frame gets height 1.
        val max = maxOf(1, gains.maxOrNull() ?: 1)
        heights = FloatArray(gains.size) { gains[it].toFloat() / max }
        invalidate()
    }

    /**
     * Only the stored density changes; it sets the 12 dp margin onDraw keeps above and below the
     * waveform, while heights stay as computed.
     */
    fun recomputeHeights(density: Float) {
        this.density = density
        invalidate()
    }

    fun maxPos() = heights.size

    fun secondsToPixels(seconds: Double): Int {
        val file = soundFile ?: return 0
        // Rounds to the nearest frame: at 44100 Hz and 1024 samples a frame, 1 s is 44100 / 1024 ≈
        // 43.07, plus 0.5, giving 43. Without a file the result is 0.
        return (seconds * file.sampleRate / file.samplesPerFrame + 0.5).toInt()
    }

    fun pixelsToSeconds(pixels: Int): Double {
        val file = soundFile ?: return 0.0
        // Inverse without rounding: 43 pixels at 44100 Hz is 43 × 1024 / 44100 ≈ 0.998 s.
        return pixels.toDouble() * file.samplesPerFrame / file.sampleRate
    }

    /**
     * One pixel is one frame here, so frames and pixels are the same count.
     */
    fun secondsToFrames(seconds: Double) = secondsToPixels(seconds)

    fun setParameters(start: Int, end: Int, offset: Int) {
        selectionStart = start
        selectionEnd = end
        this.offset = offset
        invalidate()
    }

    fun setPlayback(pos: Int) {
        playbackPos = pos
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // An event the detector consumes, such as the one ending a fling, returns here without
        // reaching the touch callbacks below.
        if (gestureDetector.onTouchEvent(event)) return true
        when (event.action) {
            MotionEvent.ACTION_DOWN -> listener?.waveformTouchStart(event.x)
            MotionEvent.ACTION_MOVE -> listener?.waveformTouchMove(event.x)
            MotionEvent.ACTION_UP -> listener?.waveformTouchEnd()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val center = height / 2f
        // Example: height 200 px at density 2 gives center 100 and half 76, so a full-height frame
        // spans y 24 to 176.
        val half = center - 12 * density
        for (x in 0 until width) {
            val frame = offset + x
            // The playback line is drawn before the range check, so it shows even over pixels that
            // have no frame.
            if (frame == playbackPos) canvas.drawLine(x.toFloat(), 0f, x.toFloat(), height.toFloat(), playbackPaint)
            if (frame < 0 || frame >= heights.size) continue
            // The selection is half-open: the frame at selectionEnd is drawn unselected.
            val paint = if (frame in selectionStart until selectionEnd) selectedPaint else unselectedPaint
            val h = heights[frame] * half
            canvas.drawLine(x.toFloat(), center - h, x.toFloat(), center + h, paint)
        }
    }
}
