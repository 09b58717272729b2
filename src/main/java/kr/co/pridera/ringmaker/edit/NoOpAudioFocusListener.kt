/*
 * Provides an audio focus listener that ignores every focus change notification.
 */
package kr.co.pridera.ringmaker.edit

import android.media.AudioManager

internal object NoOpAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {}
}
