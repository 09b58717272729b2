/*
 * Streams the 16-bit PCM in soundFile.samples into a streaming AudioTrack from a writer thread.
 * start pauses any earlier session, records the starting sample and spawns a thread that copies
 * chunks until pause clears isPlaying or the samples run out. currentPosition adds the track's
 * playback head to that starting sample.
 */
package kr.co.pridera.ringmaker.edit

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile

/**
 * Plays the decoded samples of a SoundFile through an AudioTrack, from a given position until paused
 */
class SoundFileLoader(private val soundFile: SoundFile) {

    private val channelConfig = if (soundFile.channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
    /**
     * The size in bytes is at least the platform minimum and at least rate × channels / 5: for
     * 44100 Hz mono, that is 8820.
     */
    private val bufferSize = maxOf(AudioTrack.getMinBufferSize(soundFile.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
            soundFile.sampleRate * soundFile.channels / 5)
    private val track = AudioTrack(AudioManager.STREAM_MUSIC, soundFile.sampleRate, channelConfig,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
    private var startSample = 0
    private var writer: Thread? = null

    @Volatile
    var isPlaying = false
        private set

    // playback position in milliseconds
    val currentPosition: Int
        get() = ((startSample + track.playbackHeadPosition) * 1000L / soundFile.sampleRate).toInt()

    fun start(fromMsec: Int) {
        pause()
        startSample = (fromMsec.toLong() * soundFile.sampleRate / 1000).toInt()
        isPlaying = true
        track.play()
        writer = Thread {
            // duplicate gives the thread its own position, so the position of soundFile.samples is
            // not moved.
            val samples = soundFile.samples.duplicate()
            // The index counts shorts, so it is frames × channels, clamped to the limit when the
            // start lies past the end.
            samples.position(minOf(startSample * soundFile.channels, samples.limit()))
            val buffer = ShortArray(bufferSize / 2)
            while (isPlaying && samples.hasRemaining()) {
                val count = minOf(buffer.size, samples.remaining())
                samples.get(buffer, 0, count)
                track.write(buffer, 0, count)
            }
        }.apply { start() }
    }

    fun seekTo(msec: Int) = start(msec)

    fun pause() {
        if (!isPlaying) return
        isPlaying = false
        track.pause()
        // Waits for the writer to see isPlaying false and return before the queued data is
        // flushed.
        writer?.join()
        writer = null
        // Drops the data written but not yet played.
        track.flush()
    }

    fun release() {
        pause()
        track.release()
    }
}
