/*
 * Keeps a selection as start and end positions in waveform pixels, plus a scroll offset, and plays
 * that selection through a SoundFileLoader. Touch callbacks from the markers and the waveform
 * change these pixel fields, and every change goes through updateDisplay. updateDisplay advances
 * the play position, applies a fling or eases the offset toward its goal, then places the waveform
 * and both markers. While playing, or while the offset still moves, updateDisplay reposts itself
 * every 30 ms on handler. Separately, updateRunnable polls every 100 ms to refresh the time
 * labels. While handler is null, neither runnable reposts.
 */
package kr.co.pridera.ringmaker.edit

import android.app.ProgressDialog
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlinx.android.synthetic.main.editor.*
import kr.co.pridera.ringmaker.wave.MarkerView
import kr.co.pridera.ringmaker.wave.WaveformView

/**
 * Selection, scrolling and playback of the editor: markers, waveform offset and the player
 */
abstract class BaseEditActivity : AppCompatActivity(), MarkerView.MarkerListener, WaveformView.WaveformListener {

    var handler: Handler? = null
    var isPlaying = false
    var density = 1f
    var mMarkerLeftInset = 0
    var mMarkerRightInset = 0
    var mMarkerTopOffset = 0
    var mMarkerBottomOffset = 0
    /**
     * Upper bound in pixels for marker positions and scroll offsets; trap and setOffsetGoal clamp
     * against it.
     */
    var mMaxPos = 0
    /**
     * Both start at -1, so the first updateRunnable pass compares unequal for any non-negative
     * position and writes both labels.
     */
    var mLastDisplayedStartPos = -1
    var mLastDisplayedEndPos = -1
    var mStartVisible = true
    var mEndVisible = true
    var mStartPixels = 0
    var mEndPixels = 0
    /**
     * mOffset is the current scroll in pixels, mOffsetGoal is the target it eases toward, and
     * mFlingVelocity decays toward zero each frame.
     */
    var mOffset = 0
    var mOffsetGoal = 0
    var mFlingVelocity = 0
    var mTouchDragging = false
    var mInfoContent: String? = null
    var progressDialog: ProgressDialog? = null
    var mSoundFileLoader: SoundFileLoader? = null

    private var mTouchStart = 0f
    private var mTouchInitialPos = 0
    /**
     * The end marker in ms, captured when playback starts: updateDisplay stops once the player
     * reaches it, and fast-forward clamps to it.
     */
    private var mPlayEndMsec = 0
    /**
     * Kept as one instance so that updateDisplay can cancel a pending repaint with removeCallbacks
     * before it posts a new one.
     */
    private val displayRunnable = Runnable { updateDisplay() }

    // writes the start and end seconds when the markers have moved
    val updateRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mStartPixels != mLastDisplayedStartPos) {
                starttext.text = formatTime(mStartPixels)
                mLastDisplayedStartPos = mStartPixels
            }
            if (mEndPixels != mLastDisplayedEndPos) {
                endtext.text = formatTime(mEndPixels)
                mLastDisplayedEndPos = mEndPixels
            }
            // Reposts itself on every run; only onDestroy's removeCallbacksAndMessages stops the
            // loop.
            handler?.postDelayed(this, 100)
        }
    }

    val playClickListener = View.OnClickListener { if (isPlaying) stopPlayback() else startPlayback(mStartPixels) }

    // while playing: back 5 s within the selection; stopped: scroll to the start marker
    val rewindClickListener = View.OnClickListener {
        val loader = mSoundFileLoader
        if (isPlaying && loader != null) {
            // Clamped to the start marker; with the player at 3200 ms and the start marker at 1000
            // ms, it seeks to 1000 instead of -1800.
            loader.seekTo(maxOf(loader.currentPosition - 5000, pixelsToMsec(mStartPixels)))
        } else {
            // Aims to centre the start marker: offset = marker minus half the view width, which
            // setOffsetGoal then clamps.
            setOffsetGoal(mStartPixels - waveform.width / 2)
        }
    }

    // while playing: forward 5 s within the selection; stopped: scroll to the end marker
    val fastForwardClickListener = View.OnClickListener {
        val loader = mSoundFileLoader
        if (isPlaying && loader != null) {
            loader.seekTo(minOf(loader.currentPosition + 5000, mPlayEndMsec))
        } else {
            setOffsetGoal(mEndPixels - waveform.width / 2)
        }
    }

    val startMarkerClickListener = View.OnClickListener {
        if (isPlaying) {
            // Converts the player's ms to seconds, then to pixels, and moves the start marker
            // there.
            mStartPixels = waveform.secondsToPixels(mSoundFileLoader!!.currentPosition / 1000.0)
            updateDisplay()
        }
    }

    val endMarkerClickListener = View.OnClickListener {
        if (isPlaying) {
            mEndPixels = waveform.secondsToPixels(mSoundFileLoader!!.currentPosition / 1000.0)
            // stopPlayback runs updateDisplay, which redraws with the new end position.
            stopPlayback()
        }
    }

    /**
     * Truncates toward zero when converting seconds to ms.
     */
    private fun pixelsToMsec(pixels: Int) = (waveform.pixelsToSeconds(pixels) * 1000).toInt()

    private fun audioManager() = getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun startPlayback(fromPixels: Int) {
        val loader = mSoundFileLoader ?: return
        // Focus is requested on every start; stopPlayback abandons it only while isPlaying is
        // still true.
        audioManager().requestAudioFocus(NoOpAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // Captured before starting, so dragging the end marker during playback does not move the
        // stop point until the next start.
        mPlayEndMsec = pixelsToMsec(mEndPixels)
        // loader.start pauses any running session first, so a second start replaces the first.
        loader.start(pixelsToMsec(fromPixels))
        isPlaying = true
        play.setImageResource(android.R.drawable.ic_media_pause)
        updateDisplay()
    }

    fun stopPlayback() {
        mSoundFileLoader?.pause()
        // Abandons focus only when isPlaying is true, which matches the request made in
        // startPlayback.
        if (isPlaying) audioManager().abandonAudioFocus(NoOpAudioFocusListener)
        resetPlaybackState()
        updateDisplay()
    }

    /**
     * Resets only the UI state; it touches neither the loader nor audio focus.
     */
    fun resetPlaybackState() {
        isPlaying = false
        waveform.setPlayback(-1)
        play.setImageResource(android.R.drawable.ic_media_play)
    }

    fun resetPositions() {
        mStartPixels = waveform.secondsToPixels(0.0)
        // Selects the first 15 seconds; nothing here clamps the end to mMaxPos.
        mEndPixels = waveform.secondsToPixels(15.0)
    }

    /**
     * Locale.US keeps a dot as the decimal separator even in comma locales.
     */
    fun formatTime(pixels: Int): String = String.format(Locale.US, "%.2f", waveform.pixelsToSeconds(pixels))

    private fun trap(pos: Int) = pos.coerceIn(0, mMaxPos)

    private fun setOffsetGoal(offset: Int) {
        // coerceAtLeast runs last, so if mMaxPos is below half the width the goal becomes 0: with
        // mMaxPos 130 and width 200, the upper bound of -70 gives way to 0.
        mOffsetGoal = offset.coerceAtMost(mMaxPos - waveform.width / 2).coerceAtLeast(0)
        // Clearing the velocity makes updateDisplay take the eased branch toward the new goal.
        mFlingVelocity = 0
        updateDisplay()
    }

    fun updateDisplay() {
        val loader = mSoundFileLoader
        if (isPlaying && loader != null) {
            val now = loader.currentPosition
            waveform.setPlayback(waveform.secondsToPixels(now / 1000.0))
            // Stopping re-enters updateDisplay with isPlaying false, so the recursion ends after
            // one level.
            if (now >= mPlayEndMsec) stopPlayback()
        }
        if (!mTouchDragging) {
            if (mFlingVelocity != 0) {
                // For example, a velocity of 3000 moves the offset by 100 pixels this frame, and
                // the next line drops the velocity to 2920.
                mOffset += mFlingVelocity / 30
                // The velocity decays by 80 per frame, and any magnitude of 80 or less becomes 0.
                mFlingVelocity = if (mFlingVelocity > 80) mFlingVelocity - 80 else if (mFlingVelocity < -80) mFlingVelocity + 80 else 0
                // Keeps offset plus half the width at or below mMaxPos.
                if (mOffset + waveform.width / 2 > mMaxPos) {
                    mOffset = mMaxPos - waveform.width / 2
                    mFlingVelocity = 0
                }
                // Checked after the upper clamp, so when mMaxPos is below half the width the
                // offset ends at 0.
                if (mOffset < 0) {
                    mOffset = 0
                    mFlingVelocity = 0
                }
                // Keeps the goal equal to the offset, so the eased branch finds no delta once the
                // fling ends.
                mOffsetGoal = mOffset
            } else {
                val delta = mOffsetGoal - mOffset
                // Moves a tenth of the remaining distance, and at least one pixel: a delta of 95
                // gives +9, 15 gives +1, 5 gives +1, and -25 gives -2.
                mOffset += if (delta > 10) delta / 10 else if (delta > 0) 1 else if (delta < -10) delta / 10 else if (delta < 0) -1 else 0
            }
        }
        waveform.setParameters(mStartPixels, mEndPixels, mOffset)

        // Screen x of the start marker's left edge: its pixel position minus the scroll, shifted
        // left by the inset.
        val startX = mStartPixels - mOffset - mMarkerLeftInset
        // Hidden through alpha only when its right edge has scrolled left of 0.
        mStartVisible = startX + startmarker.width >= 0
        startmarker.alpha = if (mStartVisible) 1f else 0f
        startmarker.x = startX.toFloat()
        startmarker.y = mMarkerTopOffset.toFloat()
        // The end marker is right-aligned, so its right edge sits at the end pixel plus the right
        // inset.
        val endX = mEndPixels - mOffset - endmarker.width + mMarkerRightInset
        mEndVisible = endX + endmarker.width >= 0
        endmarker.alpha = if (mEndVisible) 1f else 0f
        endmarker.x = endX.toFloat()
        endmarker.y = (waveform.height - endmarker.height - mMarkerBottomOffset).toFloat()

        handler?.removeCallbacks(displayRunnable)
        // Reposts about every 30 ms only while playing, easing or flinging, so an idle screen
        // stops repainting.
        if (isPlaying || mOffset != mOffsetGoal || mFlingVelocity != 0) handler?.postDelayed(displayRunnable, 30)
    }

    override fun markerTouchStart(marker: MarkerView, x: Float) {
        mTouchDragging = true
        mTouchStart = x
        mTouchInitialPos = if (marker == startmarker) mStartPixels else mEndPixels
    }

    override fun markerTouchMove(marker: MarkerView, x: Float) {
        // The drag distance is added to the marker's position at touch-down: with a start of 40
        // px, a touch at x 100 and a move to x 130, the marker goes to 70, clamped to [0,
        // mMaxPos].
        val pos = trap(mTouchInitialPos + (x - mTouchStart).toInt())
        // The markers cannot cross: the start stays at or below the end, and the end at or above
        // the start.
        if (marker == startmarker) mStartPixels = minOf(pos, mEndPixels) else mEndPixels = maxOf(pos, mStartPixels)
        updateDisplay()
    }

    override fun markerTouchEnd(marker: MarkerView) {
        mTouchDragging = false
        updateDisplay()
    }

    override fun waveformTouchStart(x: Float) {
        mTouchDragging = true
        mTouchStart = x
        mTouchInitialPos = mOffset
        mFlingVelocity = 0
    }

    override fun waveformTouchMove(x: Float) {
        // Reversed sign: moving the finger right lowers the offset. trap allows up to mMaxPos,
        // which is looser than the bound used by setOffsetGoal.
        mOffset = trap(mTouchInitialPos + (mTouchStart - x).toInt())
        updateDisplay()
    }

    override fun waveformTouchEnd() {
        mTouchDragging = false
        // Setting the goal to the current offset prevents easing from pulling the view back after
        // the drag.
        mOffsetGoal = mOffset
        updateDisplay()
    }

    override fun waveformFling(velocityX: Float) {
        mTouchDragging = false
        mOffsetGoal = mOffset
        // Negated, so a rightward fling scrolls toward lower offsets; updateDisplay applies a
        // thirtieth of it per frame.
        mFlingVelocity = (-velocityX).toInt()
        updateDisplay()
    }

    override fun onDestroy() {
        // The null token removes every pending callback and message, including both repeating
        // runnables.
        handler?.removeCallbacksAndMessages(null)
        // release pauses first, which joins the writer thread before the AudioTrack is released.
        mSoundFileLoader?.release()
        super.onDestroy()
    }
}
