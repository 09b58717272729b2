/*
 * Callbacks a screen implements to show loading and saving progress, messages and errors, and to
 * receive the loaded SoundFile or the possibly null saved ringtone uri.
 */
package kr.co.pridera.ringmaker.edit

import android.net.Uri
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile

interface EditView {
    fun showLoadingProgress()
    fun hideProgress()
    fun updateLoadingProgress(fraction: Double)
    fun showSavingProgress()
    fun showMessage(msgResId: Int)
    fun onFileSaved()
    fun onRingtoneSaved(uri: Uri?)
    fun showErrorMessage(message: String?)
    fun onSoundFileLoaded(soundFile: SoundFile)
    fun finish()
}
