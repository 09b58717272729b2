// Decodes an audio file into 16-bit PCM frames for the waveform and player, and writes a part of it back as AAC (.m4a) or WAV.
package kr.co.pridera.ringmaker.wave.soundfile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

// position/limit are set through Buffer: the ByteBuffer/ShortBuffer overrides are missing on older Android
public class SoundFile {
    /**
     * Sample frames per gain value, and so per waveform pixel; 44100 Hz audio gives about 43 gains
     * a second.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Each dequeue waits at most 10 ms, so the codec loops alternate between feeding input and
     * draining output.
     */
    private static final int TIMEOUT_US = 10000;
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

    private String mFiletype;
    private int mSampleRate;
    private int mChannels;
    private int mAvgBitrateKbps;
    /**
     * Count of samples per channel, not of shorts: mSamples holds mNumSamples × mChannels
     * interleaved values.
     */
    private int mNumSamples;
    /**
     * The peak absolute sample of each run of SAMPLES_PER_FRAME sample frames, all channels taken
     * together, in 0..32767.
     */
    private int[] mFrameGains;
    private ShortBuffer mSamples;

    public interface ProgressListener {
        /**
         * Returning false stops reading early; the audio read so far is kept rather than
         * discarded.
         */
        boolean reportProgress(double fractionComplete);
    }

    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        File f = new File(path);
        String name = f.getName().toLowerCase(Locale.US);
        // Returns null when the lower-cased name lacks a supported extension; "Song.MP3" passes
        // and gets file type MP3. WAV is parsed directly, every other type goes through the
        // platform decoder.
        if (!name.matches(".*\\.(wav|mp3|m4a|aac|3gp|amr|ogg)")) {
            return null;
        }
        SoundFile s = new SoundFile();
        s.mFiletype = name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
        if (s.mFiletype.equals("WAV")) {
            s.readWav(f, listener);
            // Exact rate of 16-bit PCM: 44100 Hz stereo gives 44100 × 2 × 16 / 1000 = 1411 kbps.
            s.mAvgBitrateKbps = s.mSampleRate * s.mChannels * 16 / 1000;
        } else {
            s.decode(f, listener);
            // Average over the whole file, container included: 1,000,000 bytes holding 2,646,000
            // samples at 44100 Hz (60 s) gives 8,000,000 × 44100 / 2,646,000 / 1000 = 133 kbps; no
            // samples gives 0. The arithmetic is in long because length() is.
            s.mAvgBitrateKbps = s.mNumSamples > 0 ? (int) (f.length() * 8 * s.mSampleRate / s.mNumSamples / 1000) : 0;
        }
        return s;
    }

    public String getFiletype() { return mFiletype; }
    public int getSampleRate() { return mSampleRate; }
    public int getChannels() { return mChannels; }
    public int getAvgBitrateKbps() { return mAvgBitrateKbps; }
    public int getNumSamples() { return mNumSamples; }
    public int getSamplesPerFrame() { return SAMPLES_PER_FRAME; }
    public int getNumFrames() { return mFrameGains.length; }
    public int[] getFrameGains() { return mFrameGains; }
    public ShortBuffer getSamples() { return mSamples; }

    private void readWav(File f, ProgressListener listener) throws IOException {
        // The whole file is read into one array, in chunks of at most 64 KiB, reporting the
        // fraction read after each.
        byte[] buf = new byte[(int) f.length()];
        int len = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            // Ends at the array's end, at end of stream, or when the listener asks to stop; only
            // the first len bytes are parsed, so a stopped read yields a shortened data chunk.
            for (int n; len < buf.length && (n = in.read(buf, len, Math.min(1 << 16, buf.length - len))) > 0; ) {
                len += n;
                if (!listener.reportProgress((double) len / buf.length)) {
                    break;
                }
            }
        }
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len).order(LE);
        if (len < 12 || !tag(buf, 0).equals("RIFF") || !tag(buf, 8).equals("WAVE")) {
            throw new IOException("Not a WAV file");
        }
        // Chunks follow the 12-byte RIFF header, each an 8-byte id and size and then its body,
        // padded to an even length: a 16-byte fmt chunk at 12 puts the next chunk at 36, and a
        // 3-byte body adds one pad byte.
        for (long p = 12, size; p + 8 <= len; p += 8 + size + (size & 1)) {
            int at = (int) p;
            // The mask reads the size as an unsigned 32-bit value.
            size = b.getInt(at + 4) & 0xffffffffL;
            // The fmt body needs 16 bytes: format tag at +8, channels at +10, sample rate at +12
            // and bits per sample at +22.
            if (tag(buf, at).equals("fmt ") && at + 24 <= len) {
                int format = b.getShort(at + 8) & 0xffff;
                mChannels = b.getShort(at + 10);
                mSampleRate = b.getInt(at + 12);
                // Accepts only format tag 1 or the extensible tag 0xFFFE, with 16 bits per sample
                // and at least one channel.
                if ((format != 1 && format != 0xfffe) || b.getShort(at + 22) != 16 || mChannels < 1) {
                    throw new IOException("Not a 16-bit PCM WAV file");
                }
            } else if (tag(buf, at).equals("data") && mChannels > 0) {
                // The declared size is clipped to the bytes actually read.
                long bytes = Math.min(size, len - at - 8);
                setSamples(buf, at + 8, (int) bytes);
                return;
            }
        }
        // Reached when the chunks run out without a data chunk after a valid fmt.
        throw new IOException("WAV file has no fmt/data chunk");
    }

    private static String tag(byte[] buf, int at) {
        return new String(buf, at, 4, StandardCharsets.US_ASCII);
    }

    private void decode(File f, ProgressListener listener) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(f.getPath());
            MediaFormat format = null;
            // Takes the first track whose mime type starts with audio/, and selects it so the
            // extractor reads only that track.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = extractor.getTrackFormat(i);
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + f);
            }
            setFormat(format);
            long us = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Sized from the duration: 60 s of 44100 Hz stereo is 2,646,000 × 2 channels × 2 bytes
            // = 10,584,000 bytes, plus 64 KiB; without a duration it starts at 64 KiB and grows as
            // output arrives.
            ByteBuffer pcm = ByteBuffer.allocate((int) (us * mSampleRate / 1000000 * mChannels * 2) + (1 << 16));
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            double size = f.length();
            long read = 0;
            boolean inputDone = false;
            while (true) {
                // Once end of stream has been queued, no more input buffers are taken and the loop
                // only drains output.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                    // readSampleData returns a negative count at the end of the track; that counts
                    // as 0 bytes and is queued as an empty buffer.
                    read += Math.max(n, 0);
                    // at the end, or when the listener cancels, end the input and keep what is decoded
                    inputDone = n < 0 || !listener.reportProgress(Math.min(1.0, read / size));
                    // getSampleTime is -1 past the last sample, hence the clamp to 0.
                    codec.queueInputBuffer(in, 0, Math.max(n, 0), Math.max(extractor.getSampleTime(), 0),
                            inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    extractor.advance();
                }
                // Negative codes other than a format change, such as try-again-later, are ignored
                // and the loop goes round again.
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's actual channel count and sample rate replace the track's,
                    // since the PCM layout follows the output format.
                    setFormat(codec.getOutputFormat());
                } else if (out >= 0) {
                    if (pcm.remaining() < info.size) {
                        // Grows to 1.5× or to just enough, whichever is larger: capacity 1,000,000
                        // at position 990,000 with 16,384 new bytes becomes 1,500,000, and the
                        // bytes written so far are copied over.
                        int capacity = Math.max(pcm.capacity() / 2 * 3, pcm.position() + info.size);
                        pcm = ByteBuffer.allocate(capacity).put(pcm.array(), 0, pcm.position());
                    }
                    // The output buffer is narrowed to the range info gives before copying.
                    ByteBuffer data = codec.getOutputBuffer(out);
                    ((Buffer) data).limit(info.offset + info.size).position(info.offset);
                    pcm.put(data);
                    // The buffer goes back to the codec only after its bytes are copied.
                    codec.releaseOutputBuffer(out, false);
                    // The only normal exit is an output buffer flagged end of stream.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            setSamples(pcm.array(), 0, pcm.position());
        } finally {
            // codec is still null when setup fails before the decoder is created; the extractor is
            // released either way.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    private void setFormat(MediaFormat format) {
        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    // takes the interleaved little-endian samples in pcm[offset, offset + bytes), dropping a partial sample frame
    private void setSamples(byte[] pcm, int offset, int bytes) {
        // Whole sample frames only: 10 bytes of stereo are 10 / 4 = 2 samples per channel, and the
        // last 2 bytes are dropped.
        mNumSamples = bytes / (2 * mChannels);
        // slice makes index 0 the first sample at offset, and the little-endian view reads each
        // byte pair as one short; the view shares the array rather than copying it.
        mSamples = ByteBuffer.wrap(pcm, offset, mNumSamples * 2 * mChannels).slice().order(LE).asShortBuffer();
        // Rounds up so a partial last frame still gets a gain: 2,646,000 samples give 2584 frames.
        mFrameGains = new int[(mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
        for (int i = 0; i < mSamples.limit(); i++) {
            // Interleaved index i belongs to sample frame i / mChannels, and that to gain frame i
            // / mChannels / 1024.
            int frame = i / mChannels / SAMPLES_PER_FRAME;
            // abs(-32768) is 32768, so the clamp keeps every gain in 0..32767.
            mFrameGains[frame] = Math.max(mFrameGains[frame], Math.min(32767, Math.abs(mSamples.get(i))));
        }
    }

    // the interleaved samples of the given frames, clipped to the samples that exist
    private ShortBuffer frames(int startFrame, int numFrames) {
        // Start and end are in sample frames, computed in long and clamped to 0..mNumSamples:
        // startFrame 10 and numFrames 5 with 12,000 samples give 10,240 to 12,000 instead of
        // 15,360.
        long start = Math.max(0, Math.min((long) startFrame * SAMPLES_PER_FRAME, mNumSamples));
        long end = Math.max(start, Math.min(((long) startFrame + numFrames) * SAMPLES_PER_FRAME, mNumSamples));
        // duplicate leaves the shared mSamples position and limit untouched.
        ShortBuffer s = mSamples.duplicate();
        ((Buffer) s).limit((int) end * mChannels).position((int) start * mChannels);
        // The limit is set before the position because a position may not pass the limit, and end
        // is never below start; slice then indexes from the first selected short.
        return s.slice();
    }

    /**
     * Encodes the selected frames as AAC-LC into an MPEG-4 file: input goes in whole sample frames
     * stamped by the samples consumed, and output is muxed once the encoder reports its format.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        ShortBuffer src = frames(startFrame, numFrames);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbps per channel, so 128,000 bit/s for stereo.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * mChannels);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        int track = -1;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                int in = inputDone ? -1 : codec.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    ByteBuffer buf = codec.getInputBuffer(in).order(LE);
                    // Timestamp of the first sample frame in this buffer: 88,200 shorts consumed
                    // in stereo at 44100 Hz are 44,100 frames, or 1,000,000 µs.
                    long timeUs = (long) src.position() / mChannels * 1000000 / mSampleRate;
                    // Takes as many whole sample frames as fit: 8192 free bytes in stereo give
                    // 8192 / 2 / 2 × 2 = 4096 shorts.
                    int n = Math.min(buf.remaining() / 2 / mChannels * mChannels, src.remaining());
                    for (int i = 0; i < n; i++) {
                        buf.putShort(src.get());
                    }
                    // End of stream travels with the last filled buffer; an empty selection sends
                    // it at once with no data.
                    inputDone = !src.hasRemaining();
                    codec.queueInputBuffer(in, 0, n * 2, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can only start once its track exists, and the track needs the
                    // encoder's output format.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // writeSampleData takes the data range from info
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            // The muxer is stopped only once it was started, which track ≥ 0 marks; the inner
            // finally releases codec and muxer even if a stop call throws.
            try {
                codec.stop();
                if (track >= 0) {
                    muxer.stop();
                }
            } finally {
                codec.release();
                if (muxer != null) {
                    muxer.release();
                }
            }
        }
    }

    public void WriteWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        ShortBuffer src = frames(startFrame, numFrames);
        int bytes = src.remaining() * 2;
        // A 44-byte header followed by the samples: 1 s of 44100 Hz stereo has 176,400 data bytes,
        // RIFF size 176,436, byte rate 176,400 and block align 4.
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(LE);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) mChannels);
        b.putInt(mSampleRate).putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        // asShortBuffer starts at the buffer's current position, 44, and keeps its little-endian
        // order, so the samples follow the header.
        b.asShortBuffer().put(src);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            // array() is the whole backing array, header and data, regardless of the buffer's
            // position.
            out.write(b.array());
        }
    }
}
