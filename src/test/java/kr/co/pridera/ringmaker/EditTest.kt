package kr.co.pridera.ringmaker

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Environment
import android.media.MediaFormat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kotlinx.android.synthetic.main.editor.*
import kr.co.pridera.ringmaker.edit.EditActivity
import kr.co.pridera.ringmaker.edit.NoOpProgressListener
import kr.co.pridera.ringmaker.ringtone.RingUtil
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = Host.register()

    // opens the editor with the file's MediaStore row, as the list does
    private fun open(file: File): EditActivity {
        Host.addAudio(file)
        // Takes the first row of the list query; each test adds only one file before opening.
        val model = RingtoneSetter(app.contentResolver).getRingList(null, null, 0, 0).first()
        val intent = Intent(app, EditActivity::class.java).putExtra("selected_music", model)
        val activity = Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
        // Waits for either outcome, so tests of unreadable files finish too; idleUntil gives up
        // after 10 s in any case.
        Host.idleUntil { activity.controller!!.soundFile != null || ShadowDialog.getLatestDialog() is AlertDialog }
        return activity
    }

    private fun save(activity: EditActivity, kind: Int, kindIndex: Int, kindName: String) {
        // Robolectric's MediaExtractor reads only the tracks a test hands it: the one that the saved .m4a holds
        val path = RingUtil.createRingtoneFile(kindIndex, "music $kindName", ".m4a")!!
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), ByteArray(2048))
        shadowOf(activity).clickMenuItem(R.id.action_save)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // kind is the id of the radio button for the target kind, selected before confirming.
        dialog.findViewById(kind).performClick()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
    }

    @Test
    fun loadsWavAndShowsItsInfo() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        assertEquals(130, activity.waveform.maxPos())
        // 705 kbps comes from 44100 Hz × 16 bits × 1 channel = 705600 bps, truncated.
        assertEquals("WAV, 44100 Hz, 705 kbps, 3.02 seconds", activity.txtv_info.text.toString())
    }

    @Test
    fun unreadableExtensionShowsFailure() {
        // The content is not audio; the message depends only on the extension.
        val file = File(app.filesDir, "clip.xyz").apply { writeText("not audio") }
        open(file)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This file type can not be read: xyz", shadowOf(dialog).message.toString())
    }

    // in a locale whose decimal separator is a comma
    @Test
    @Config(qualifiers = "de")
    fun plusAndMinusMoveTheMarkers() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        // Waits for updateRunnable to write the label before clicking.
        Host.idleUntil { activity.starttext.text.isNotEmpty() }
        activity.btn_start_add.performClick()
        // One plus click moves the start marker by 0.1 s.
        assertEquals(activity.waveform.secondsToPixels(0.1), activity.mStartPixels)
        // With no scroll, the marker's x is its pixel position minus the left inset.
        assertEquals((activity.mStartPixels - activity.mMarkerLeftInset).toFloat(), activity.startmarker.x)
        activity.btn_end_minus.performClick()
        // One minus click moves the end back 0.1 s from the file's 3.02 s length.
        assertEquals(activity.waveform.secondsToPixels(3.02 - 0.1), activity.mEndPixels)
        activity.btn_start_minus.performClick()
        activity.btn_start_minus.performClick()
        // Two minus clicks from 0.1 s clamp the start at 0 instead of going negative.
        assertEquals(0, activity.mStartPixels)
        // Under the "de" qualifier the label still uses a dot, because formatTime formats with
        // Locale.US.
        assertEquals("0.00", activity.starttext.text.toString())
    }

    @Test
    fun playStartsAtTheStartMarkerAndPauseStops() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        activity.mStartPixels = activity.waveform.secondsToPixels(1.0)
        activity.play.performClick()
        assertTrue(activity.isPlaying && activity.mSoundFileLoader!!.isPlaying)
        // A range, because the reported position includes a playback head that may already have
        // advanced past 1000 ms.
        assertTrue(activity.mSoundFileLoader!!.currentPosition in 990..1500)
        activity.play.performClick()
        assertTrue(!activity.isPlaying && !activity.mSoundFileLoader!!.isPlaying)
    }

    @Test
    fun savesSelectionAsRingtone() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        // Pixels 20 to 100 select 80 frames, so the expected size is 80 × 1024 × 2 = 163840 bytes.
        activity.mStartPixels = 20
        activity.mEndPixels = 100
        save(activity, R.id.rb_ringtone, 3, "Ringtone")
        // The activity sets RESULT_OK only after the background save completes, so the file is
        // checked after that.
        Host.idleUntil { shadowOf(activity).resultCode == Activity.RESULT_OK }
        val saved = File(Environment.getExternalStorageDirectory(), "media/ringtones").listFiles()!!.single()
        // Robolectric's codecs pass samples through: the file holds the selection's 80 frames of 16-bit samples
        assertEquals(80L * 1024 * 2, saved.length())
        val row = RingtoneSetter(app.contentResolver).getRingList(null, null, 0, 0).first { it.path == saved.path }
        assertTrue(row.isSelected)
        assertEquals("Saved", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
    }

    @Test
    fun savesAsMusicAndCloses() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        // Kind index 0 saves under media/music.
        save(activity, R.id.rb_music, 0, "Music")
        Host.idleUntil { activity.isFinishing }
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast())
        // The name "music Music" loses its space when the file name is built, which yields the
        // prefix "musicMusic".
        assertTrue(File(Environment.getExternalStorageDirectory(), "media/music").listFiles()!!.single().name.startsWith("musicMusic"))
    }

    @Test
    fun tooShortSelectionIsNotSaved() {
        val activity = open(wav(File(app.filesDir, "music/Song.wav"), 3.0))
        // A zero-length selection.
        activity.mEndPixels = activity.mStartPixels
        save(activity, R.id.rb_music, 0, "Music")
        // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the error dialog.
        Host.idleUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog } }
        assertEquals(app.getString(R.string.too_small_error), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.toString())
        // The progress dialog has been dismissed after the failure.
        assertTrue(!activity.progressDialog!!.isShowing)
    }

    @Test
    fun ringtoneFileNamesKeepLettersAndDigitsAndTakeTheNextFreeName() {
        val first = RingUtil.createRingtoneFile(1, "My Song #1!", ".m4a")!!
        // Only letters and digits are kept, so "My Song #1!" becomes "MySong1"; kind index 1 puts
        // it under media/alarms.
        assertEquals(File(Environment.getExternalStorageDirectory(), "media/alarms/MySong1.m4a").path, first)
        File(first).writeText("taken")
        // With MySong1.m4a taken, the next call returns a name ending in MySong11.m4a.
        assertTrue(RingUtil.createRingtoneFile(1, "My Song #1!", ".m4a")!!.endsWith("media/alarms/MySong11.m4a"))
    }

    @Test
    fun soundFileWritesAndReadsBackItsFrames() {
        val source = SoundFile.create(wav(File(app.filesDir, "a.wav"), 1.0).path, NoOpProgressListener)!!
        val out = File(app.filesDir, "b.wav")
        // Writes 5 frames starting at frame 10; the loop below compares them with source samples
        // from index 10 × 1024.
        source.WriteWAVFile(out, 10, 5)
        val copy = SoundFile.create(out.path, NoOpProgressListener)!!
        assertEquals(5, copy.numFrames)
        val expected = source.samples.duplicate().apply { position(10 * 1024) }
        for (i in 0 until 5 * 1024) assertEquals(expected.get(), copy.samples.get(i))
        // An unknown extension makes create return null instead of throwing.
        assertNull(SoundFile.create("song.xyz", NoOpProgressListener))
    }
}
