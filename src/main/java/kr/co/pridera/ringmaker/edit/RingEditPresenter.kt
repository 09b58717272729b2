/*
 * Decodes an audio file into a SoundFile on a new thread and saves a chosen range of it as a
 * music, alarm, notification or ringtone file, reporting to an EditView on the main thread.
 * loadSoundFile must succeed before saveRingtone runs, because the save reads soundFile through a
 * non-null assertion. A save writes m4a first, falls back to WAV, rejects tiny outputs, inserts
 * the result into MediaStore and passes it to RingtoneSetter. The nested loader's progress
 * reporter shares lastProgressTime with the presenter to throttle progress updates.
 */
package kr.co.pridera.ringmaker.edit

import android.content.ContentValues
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.RingtoneSetter
import kr.co.pridera.ringmaker.UILApplication
import kr.co.pridera.ringmaker.log.ErrorLogger
import kr.co.pridera.ringmaker.model.RingModel
import kr.co.pridera.ringmaker.ringtone.RingUtil
import kr.co.pridera.ringmaker.ringtone.TimeUtil
import kr.co.pridera.ringmaker.wave.soundfile.SoundFile
import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.schedulers.Schedulers

class RingEditPresenter(private val ringModel: RingModel, val mView: EditView) {

    /**
     * Set in loadSoundFile's onNext; saveRingtone asserts it is non-null.
     */
    var soundFile: SoundFile? = null

    var outputFile: File? = null

    /**
     * Set at the start of each save and read again in onNext to pick the view callback.
     */
    var ringtoneType: Int = 0
        private set

    /**
     * Reset when a load starts, so the first progress update waits more than 100 ms from then.
     */
    var lastProgressTime: Long = 0

    fun loadSoundFile() {
        val mFile = File(ringModel.path)
        lastProgressTime = TimeUtil.currentTimeMillis()
        mView.showLoadingProgress()

        Observable.create(SoundFileLoader(this, mFile, true))
                .subscribeOn(Schedulers.newThread()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SoundFile> {
                    override fun onCompleted() {
                        mView.hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        mView.hideProgress()
                        e.printStackTrace()
                        mView.showMessage(R.string.read_error)
                    }

                    override fun onNext(loadedFile: SoundFile?) {
                        // A null SoundFile means the file was not decoded, and the message names
                        // its extension. For example, "song.ogg" splits into two parts and the
                        // message ends in " ogg", while "song" gives one part and the no-extension
                        // message.
                        if (loadedFile == null) {
                            mView.hideProgress()
                            val components = mFile.name.toLowerCase().split(".").toTypedArray()
                            val errorMessage: String
                            if (components.size < 2) {
                                errorMessage = UILApplication.getAppContext().getString(R.string.no_extension_error)
                            } else {
                                errorMessage = UILApplication.getAppContext().getString(R.string.bad_extension_error) + " " + components[components.size - 1]
                            }
                            mView.showErrorMessage(errorMessage)
                            return
                        }
                        soundFile = loadedFile

                        if (true) {
                            mView.onSoundFileLoaded(loadedFile)
                        } else if (false) {
                            mView.finish()
                        }
                    }

                })
    }

    fun onStop() {

    }

    /**
     * The segment written starts at mStartPos and has length mEndPos - mStartPos, so 100 and 400
     * give a length of 300. The early returns complete without onNext, so the view only hides its
     * progress after the posted message.
     */
    fun saveRingtone(mNewFileKind: Int, mFinalName: String?, duration: Int, mStartPos: Int, mEndPos: Int) {
        ringtoneType = mNewFileKind
        mView.showSavingProgress()
        Observable.create<Uri?> { subscriber ->
            run {
                try {
                    // A null path means no unique file name could be made for this type and title.
                    var path = RingUtil.createRingtoneFile(ringtoneType, mFinalName!!, ".m4a")
                    if (path == null) {
                        showMessageOnMainThread(R.string.no_unique_filename)
                        subscriber.onCompleted()
                        return@create
                    }
                    outputFile = File(path)
                    var fallbackToWAV = false
                    // A failed m4a write deletes the partial file and sets the flag for the WAV
                    // retry below. A failed WAV write is not caught here and goes to the outer
                    // catch.
                    try {
                        soundFile!!.WriteFile(outputFile, mStartPos, mEndPos - mStartPos)
                    } catch (e: Exception) {
                        if (outputFile!!.exists()) {
                            outputFile!!.delete()
                        }
                        val errorWriter = StringWriter()
                        e.printStackTrace(PrintWriter(errorWriter))
                        fallbackToWAV = true
                    }

                    // Retry as a WAV file when writing the m4a file failed
                    if (fallbackToWAV) {
                        path = RingUtil.createRingtoneFile(ringtoneType, mFinalName, ".wav")
                        if (path == null) {
                            showMessageOnMainThread(R.string.no_unique_filename)
                            subscriber.onCompleted()
                            return@create
                        }
                        outputFile = File(path)
                        soundFile!!.WriteWAVFile(outputFile, mStartPos, mEndPos - mStartPos)
                    }

                    // Reopens the written file; any exception from this goes to the outer catch,
                    // and the view then shows write_error.
                    SoundFile.create(path, NoOpProgressListener)
                    val fileSize = File(path).length()
                    // Outputs of 512 bytes or less are deleted and reported as too small, while
                    // 513 bytes passes.
                    if (fileSize <= 512) {
                        File(path).delete()
                        showMessageOnMainThread(R.string.too_small_error)
                        subscriber.onCompleted()
                        return@create
                    }

                    // RingtoneSetter looks up and updates the entry for the new MediaStore Uri
                    // before that Uri is emitted.
                    val uri = doInsertIntoMediaStore(ringtoneType, mFinalName!!, path, fileSize, duration)
                    val ringtoneSetter = RingtoneSetter(UILApplication.getAppContext().contentResolver)
                    ringtoneSetter.updateEntry(ringtoneSetter.findEntry(uri))
                    subscriber.onNext(uri)

                } catch (e1: Exception) {
                    ErrorLogger.logException(TAG, e1)
                    subscriber.onError(e1)
                }

                // Reached after the emitted Uri and after the catch; the early returns above skip
                // this line and complete on their own.
                subscriber.onCompleted()
            }
        }.subscribeOn(Schedulers.newThread()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Uri?> {
                    override fun onCompleted() {
                        mView.hideProgress()
                    }

                    override fun onError(e: Throwable) {
                        mView.hideProgress()
                        mView.showMessage(R.string.write_error)
                    }

                    override fun onNext(uri: Uri?) {
                        mView.hideProgress()

                        // Types 0 and 1 only report a saved file; every other type passes the Uri
                        // on.
                        if (ringtoneType == 0 || ringtoneType == 1) {
                            mView.onFileSaved()
                        } else {
                            mView.onRingtoneSaved(uri)
                        }
                    }
                })
    }


    // the save runs on a worker thread; its messages are shown on the main thread
    private fun showMessageOnMainThread(msgResId: Int) {
        Handler(Looper.getMainLooper()).post { mView.showMessage(msgResId) }
    }

    /**
     * The MIME type follows the extension: .m4a, then .wav, and audio/mpeg for anything else. The
     * kind sets exactly one flag for 0 music, 1 alarm, 2 notification and 3 ringtone, and no flag
     * for any other value; kind 2, for example, sets only IS_NOTIFICATION. The artist is the app
     * name string, and the row is inserted under the content Uri for the path.
     */
    private fun doInsertIntoMediaStore(newFileKind: Int, title: CharSequence, outPath: String, fileSize: Long, duration: Int): Uri? {
        val mimeType: String
        if (outPath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm"
        } else if (outPath.endsWith(".wav")) {
            mimeType = "audio/wav"
        } else {
            mimeType = "audio/mpeg"
        }

        val artist = "" + UILApplication.getAppContext().resources.getText(R.string.ringdroid_app_name)

        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, outPath)
        values.put(MediaStore.MediaColumns.TITLE, title.toString())
        values.put(MediaStore.MediaColumns.SIZE, fileSize)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        values.put(MediaStore.Audio.Media.DURATION, duration)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, newFileKind == 3)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, newFileKind == 2)
        values.put(MediaStore.Audio.Media.IS_ALARM, newFileKind == 1)
        values.put(MediaStore.Audio.Media.IS_MUSIC, newFileKind == 0)

        val uri = MediaStore.Audio.Media.getContentUriForPath(outPath)

        return UILApplication.getAppContext().contentResolver.insert(uri!!, values)
    }

    /**
     * Emits the decoded SoundFile, then completes. On an exception it logs the error and sends
     * onError only when notifyProgress is true; otherwise the subscriber sees a completion with no
     * item.
     */
    private class SoundFileLoader(private val presenter: RingEditPresenter, private val file: File, private val notifyProgress: Boolean) : Observable.OnSubscribe<SoundFile> {

        override fun call(subscriber: Subscriber<in SoundFile>) {
            try {
                subscriber.onNext(SoundFile.create(file.absolutePath, ProgressReporter(this)))
            } catch (e: Exception) {
                ErrorLogger.logException(TAG, e)
                if (notifyProgress) {
                    subscriber.onError(e)
                }
            }

            subscriber.onCompleted()
        }

        private class ProgressReporter(private val loader: RingEditPresenter.SoundFileLoader) : SoundFile.ProgressListener {

            /**
             * If the last update was at 1000 ms, a report at 1050 is skipped, and one at 1101
             * updates the view and the timestamp. The return value is notifyProgress whether or
             * not this report was shown.
             */
            override fun reportProgress(fractionComplete: Double): Boolean {
                val now = TimeUtil.currentTimeMillis()
                // Report progress at most once every 100 ms
                if (now - loader.presenter.lastProgressTime > 100) {
                    if (loader.notifyProgress) {
                        loader.presenter.mView.updateLoadingProgress(fractionComplete)
                    }
                    loader.presenter.lastProgressTime = now
                }
                return loader.notifyProgress
            }

        }
    }

    companion object {
        /**
         * Used by both the presenter's and the loader's error logging.
         */
        val TAG: String = RingEditPresenter::class.java.simpleName
    }
}
