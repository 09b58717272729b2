package kr.co.pridera.ringmaker.edit

import kr.co.pridera.ringmaker.wave.soundfile.SoundFile

/**
 * Progress listener for callers that do not need to track progress.
 */
internal object NoOpProgressListener : SoundFile.ProgressListener {
    override fun reportProgress(fractionComplete: Double): Boolean {
        // Ignores the reported fraction and returns true for every value.
        return true
    }
}
