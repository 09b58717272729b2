/*
 * Runs the ringtone editing screen. It loads an audio file through RingEditPresenter, draws its
 * waveform with start and end markers, and lets the user move the markers or type their times in
 * seconds before saving the chosen range. onCreate reads the RingModel from the intent, builds the
 * presenter, wires the toolbar, transport buttons and markers, and then asks the presenter to load
 * the file. The presenter reports back through the EditView callbacks, covering load progress, the
 * loaded file, save progress, the saved ringtone and failures. Marker pixels, density, playback
 * state, the handler and the progress dialog are fields shared with BaseEditActivity.
 */
package kr.co.pridera.ringmaker.edit

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.util.Locale

import kotlinx.android.synthetic.main.editor.*

import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.ads.request.AdRequests
import kr.co.pridera.ringmaker.log.ErrorLogger
import kr.co.pridera.ringmaker.ringtone.FileUtil
import kr.co.pridera.ringmaker.ringtone.RingUtil
import kr.co.pridera.ringmaker.model.RingModel
import kr.co.pridera.ringmaker.wave.MarkerView
import kr.co.pridera.ringmaker.wave.WaveformView
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile

/**
 * Acts as the presenter's view, listens to both markers and the waveform, and handles the four
 * nudge buttons through one onClick.
 */
class EditActivity : BaseEditActivity(), EditView, MarkerView.MarkerListener, WaveformView.WaveformListener,
    View.OnClickListener {

    // android component
    var filenameEdit: EditText? = null
    private var typeGroup: RadioGroup? = null
    var ringtoneRadio: RadioButton? = null
    var alarmRadio: RadioButton? = null
    var musicRadio: RadioButton? = null

    /**
     * Created once in onCreate from the selected RingModel. Every later use dereferences it with
     * !!.
     */
    var controller: RingEditPresenter? = null
    var ringModel: RingModel? = null


    /**
     * on create
     */
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.editor)
        // If the "selected_music" extra is missing, ringModel is null and the !! on the next line
        // throws.
        ringModel = intent.getParcelableExtra("selected_music")

        controller = RingEditPresenter(ringModel!!, this)

        handler = Handler()
        // Starts the base class's periodic update runnable 100 ms after creation.
        handler!!.postDelayed(updateRunnable, 100)

        // setupToolbar calls setupMarkers, which sets density. That happens before loading is
        // requested, so onSoundFileLoaded can later use density for recomputeHeights.
        setupToolbar()

        controller!!.loadSoundFile()

        // google ads
        loadAd()

    }

    /**
     * on screen rotate
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * on create option menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Stops playback before the activity goes to the background.
        stopPlayback()
        super.onPause()
    }

    private fun setupToolbar() {

        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.title = FileUtil.getFileName(ringModel!!.path)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp)

        play.setOnClickListener(playClickListener)
        rew.setOnClickListener(rewindClickListener)
        ffwd.setOnClickListener(fastForwardClickListener)
        startmarker.setOnClickListener(startMarkerClickListener)
        endmarker.setOnClickListener(endMarkerClickListener)

        btn_start_add.setOnClickListener(this)
        btn_start_minus.setOnClickListener(this)
        btn_end_add.setOnClickListener(this)
        btn_end_minus.setOnClickListener(this)

        // Playback state is reset and the markers are configured before the first updateDisplay
        // reads them.
        resetPlaybackState()
        setupMarkers()
        updateDisplay()
    }

    /**
     * Scales marker insets and offsets by the screen density. For example, at density 2.0 the left
     * inset is 92 px, the right inset 96 px, and the top and bottom offsets 20 px each. It
     * registers this activity as listener on the waveform and both markers and makes both markers
     * visible and focusable. The last displayed positions are reset to -1 until a display update
     * records real ones.
     */
    fun setupMarkers() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        density = metrics.density

        // marker insets and offsets scaled to the screen density
        mMarkerLeftInset = (46 * density).toInt()
        mMarkerRightInset = (48 * density).toInt()
        mMarkerTopOffset = (density * 10).toInt()
        mMarkerBottomOffset = (10 * density).toInt()

        waveform.setListener(this)

        mMaxPos = 0
        mLastDisplayedStartPos = -1
        mLastDisplayedEndPos = -1

        startmarker.setListener(this)
        startmarker.alpha = 1.0f
        startmarker.isFocusable = true
        startmarker.isFocusableInTouchMode = true
        mStartVisible = true

        endmarker.setListener(this)
        endmarker.alpha = 1.0f
        endmarker.isFocusable = true
        endmarker.isFocusableInTouchMode = true
        mEndVisible = true
    }

    /**
     * on option item selected
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_save -> {
                saveRingtone()
                return true
            }
        }
        return false
    }

    /**
     * Adds 0.1 s to the field and rewrites it with two decimals in Locale.US, so the dot separator
     * parses back later. For example, "1.25" becomes "1.35". Text that isn't a number, in this
     * field or in the other time field read by updateMarkersFromText, throws and is silently
     * ignored, leaving the markers unchanged.
     */
    private fun increaseValue(et: TextView) {
        try {
            val value = java.lang.Double.parseDouble(et.text.toString())
            val newValue = value + 0.1
            val nValue = String.format(Locale.US, "%.2f", newValue)
            et.text = nValue

            updateMarkersFromText()

        } catch (ignored: Exception) {

        }

    }

    /**
     * Subtracts 0.1 s but refuses any result that rounds below zero. For example, "0.10" becomes
     * "0.00", while "0.05" would give "-0.05" and is left unchanged. Parse failures are swallowed,
     * as in increaseValue.
     */
    private fun decreaseValue(et: TextView) {
        try {
            val value = java.lang.Double.parseDouble(et.text.toString())
            if (value < 0) return

            val newValue = value - 0.1
            val nValue = String.format(Locale.US, "%.2f", newValue)

            if (java.lang.Double.parseDouble(nValue) < 0) return

            et.text = nValue

            updateMarkersFromText()

        } catch (ignored: Exception) {

        }

    }

    /**
     * Playback is stopped so the marker positions read by the save dialog's listener don't move
     * during the save.
     */
    private fun saveRingtone() {

        if (isPlaying) {
            stopPlayback()
        }

        showSaveDialog()
    }

    /**
     * Converts both typed times to pixels and redraws. A non-numeric field throws here, and both
     * callers catch that.
     */
    private fun updateMarkersFromText() {
        mStartPixels = waveform.secondsToPixels(
            java.lang.Double.parseDouble(
                starttext.text.toString()
            )
        )
        mEndPixels = waveform.secondsToPixels(java.lang.Double.parseDouble(endtext.text.toString()))

        updateDisplay()

    }

    fun loadAd() {
        ad_view.loadAd(AdRequests.createAdRequest())
    }

    /**
     * Shows a horizontal, non-cancelable loading bar. The Back key inside the dialog still stops
     * the presenter and closes the activity. This replaces whatever dialog progressDialog held
     * before.
     */
    override fun showLoadingProgress() {

        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog!!.setMessage(getString(R.string.progress_dialog_loading))
        progressDialog!!.setCancelable(false)
        progressDialog!!.setOnKeyListener { dialogInterface, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                controller!!.onStop()
                finish()
                true
            } else {
                false
            }
        }
        progressDialog!!.show()
    }

    override fun hideProgress() {

        if (progressDialog != null)
            progressDialog!!.dismiss()
    }

    /**
     * Scales the fraction to the dialog's maximum. With a maximum of 100, a fraction of 0.37 sets
     * progress to 37. It does nothing if no dialog exists and logs any exception under TAG.
     */
    override fun updateLoadingProgress(fraction: Double) {
        try {
            if (progressDialog == null) {
                return
            }
            val max = progressDialog!!.max
            progressDialog!!.progress = (max * fraction).toInt()

        } catch (e: Exception) {
            ErrorLogger.logException(TAG, e)

        }

    }

    /**
     * Shows an indeterminate, non-cancelable spinner that reuses the shared progressDialog field.
     */
    override fun showSavingProgress() {

        progressDialog = ProgressDialog(this)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.progress_dialog_saving))
        progressDialog!!.isIndeterminate = true
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
    }

    /**
     * Sets RESULT_OK before asking what to do with the saved file. The choice is matched by
     * DialogAction name. Neutral closes the screen. Negative opens the contact picker with the uri
     * and then closes; the !! throws if the uri is null. Positive sets it as the default ringtone
     * through RingUtil and keeps the screen open.
     */
    override fun onRingtoneSaved(uri: Uri?) {
        setResult(Activity.RESULT_OK)
        showSaveOptionsDialog(object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                when (which.name) {
                    "NEUTRAL" -> finish()
                    "NEGATIVE" -> {
                        RingUtil.openContactActivity(this@EditActivity, uri!!)
                        finish()
                    }
                    "POSITIVE" -> RingUtil.setRingtoneWithPermission(
                        this@EditActivity, uri, true
                    )
                }
            }
        })
    }

    /**
     * The callback receives every button press through onAny. A null listener throws at the !!.
     */
    fun showSaveOptionsDialog(listener: MaterialDialog.SingleButtonCallback?) {

        val builder = MaterialDialog.Builder(this)
            .title(R.string.save_options)
            .content(R.string.what_to_do_with_ringtone)
            .positiveText(R.string.make_default_ringtone_button)
            .negativeText(R.string.choose_contact_ringtone_button)
            .neutralText(R.string.do_nothing_with_ringtone_button)
            .onAny(listener!!)

        builder.show()
    }

    /**
     * show save dialog
     */
    fun showSaveDialog() {

        val listener = object : MaterialDialog.SingleButtonCallback {
            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                dialog.dismiss()

                val selectedType: Int
                if (ringtoneRadio!!.isChecked) {
                    // Type codes come from the checked radio: ringtone gives 3, alarm 1, music 0.
                    // If none is checked, it falls back to 3.
                    selectedType = 3
                } else if (alarmRadio!!.isChecked) {
                    selectedType = 1
                } else if (musicRadio!!.isChecked) {
                    selectedType = 0
                } else {
                    selectedType = 3
                }

                val title = filenameEdit!!.text.toString()

                // Marker pixels are converted to seconds and then to frames for the presenter.
                val startTime = waveform.pixelsToSeconds(mStartPixels)
                val endTime = waveform.pixelsToSeconds(mEndPixels)

                val startFrame = waveform.secondsToFrames(startTime)
                val endFrame = waveform.secondsToFrames(endTime)

                // Rounds the length to the nearest whole second. For example, a start of 2.0 s and
                // an end of 7.6 s gives 5.6 + 0.5 = 6.1, which becomes 6.
                val duration = (endTime - startTime + 0.5).toInt()

                controller!!.saveRingtone(
                    selectedType,
                    title,
                    duration,
                    startFrame,
                    endFrame
                )
            }
        }

        val builder = MaterialDialog.Builder(this)
            .title(R.string.save)
            .customView(R.layout.dialog_save, true)
            .positiveText(R.string.save)
            .negativeText(android.R.string.cancel)
            .onPositive(listener)

        val dialog = builder.build()

        // The views are looked up on the built but not yet shown dialog. They are assigned before
        // the positive listener can run.
        filenameEdit = dialog.findViewById(R.id.edt_filename) as EditText
        typeGroup = dialog.findViewById(R.id.rg_type) as RadioGroup
        ringtoneRadio = dialog.findViewById(R.id.rb_ringtone) as RadioButton
        alarmRadio = dialog.findViewById(R.id.rb_alarm) as RadioButton
        musicRadio = dialog.findViewById(R.id.rb_music) as RadioButton

        typeGroup!!
            .setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_ringtone -> {
                        filenameEdit!!.setText(
                            StringBuilder()
                                .append(ringModel!!.album)
                                .append(" ")
                                .append(ringtoneRadio!!.text.toString())
                                .toString()
                        )
                    }
                    R.id.rb_alarm -> {
                        filenameEdit!!.setText(
                            StringBuilder()
                                .append(ringModel!!.album)
                                .append(" ")
                                .append(alarmRadio!!.text.toString())
                                .toString()
                        )
                    }
                    R.id.rb_music -> {
                        filenameEdit!!.setText(
                            StringBuilder()
                                .append(ringModel!!.album)
                                .append(" ")
                                .append(musicRadio!!.text.toString())
                                .toString()
                        )
                    }
                }
            }

        filenameEdit!!.setText(
            StringBuilder()
                .append(ringModel!!.album)
                .append(" ")
                .append(ringtoneRadio!!.text.toString())
                .toString()
        )
        dialog.show()
    }

    /**
     * Failure alert that can't be dismissed by Back or an outside touch. Pressing OK closes the
     * activity.
     */
    override fun showMessage(msgResId: Int) {

        AlertDialog.Builder(this)
            .setTitle(resources.getText(R.string.alert_title_failure))
            .setMessage(getString(msgResId))

            .setPositiveButton(R.string.alert_ok_button) { dialog, whichButton ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Same behavior as showMessage, but it shows a raw message string instead of a resource.
     */
    override fun showErrorMessage(message: String?) {

        AlertDialog.Builder(this)
            .setTitle(resources.getText(R.string.alert_title_failure))
            .setMessage(message)

            .setPositiveButton(R.string.alert_ok_button) { dialog, whichButton ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Replaces the loader and waveform data, then recomputes heights using density from
     * setupMarkers. It clears drag, scroll and fling state and resets the markers. The end marker
     * is clamped to the last waveform position.
     */
    override fun onSoundFileLoaded(soundFile: SoundFile) {
        mSoundFileLoader = SoundFileLoader(soundFile)

        waveform.setSoundFile(soundFile)
        waveform.recomputeHeights(density)

        mMaxPos = waveform.maxPos()
        mLastDisplayedStartPos = -1
        mLastDisplayedEndPos = -1

        mTouchDragging = false

        mOffset = 0
        mOffsetGoal = 0
        mFlingVelocity = 0
        resetPositions()

        if (mEndPixels > mMaxPos)
            mEndPixels = mMaxPos

        // The info line lists file type, sample rate, average bitrate and total length, with the
        // length formatted from mMaxPos.
        mInfoContent =
            "${soundFile.filetype}, ${soundFile.sampleRate} Hz, ${soundFile.avgBitrateKbps} kbps, ${formatTime(
                mMaxPos
            )} ${resources.getString(R.string.time_seconds)}"

        txtv_info.text = mInfoContent

        updateDisplay()

    }

    override fun onFileSaved() {

        Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show()

        finish()

    }

    override fun onClick(v: View) {
        // Start buttons adjust starttext and end buttons adjust endtext, each in 0.1 s steps.
        when (v.id) {
            R.id.btn_start_add -> increaseValue(starttext)
            R.id.btn_start_minus -> decreaseValue(starttext)
            R.id.btn_end_add -> increaseValue(endtext)
            R.id.btn_end_minus -> decreaseValue(endtext)
        }

    }

    companion object {

        /**
         * Log tag used when updateLoadingProgress reports an exception.
         */
        private val TAG = EditActivity::class.java.simpleName
    }

}
