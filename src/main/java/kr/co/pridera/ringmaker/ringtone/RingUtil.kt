/*
 * Sets a sound URI as the device's default ringtone once the app may write system settings and the
 * user confirms, and separately picks a free file path for saving a new ringtone. On Android M and
 * later, setRingtoneWithPermission either shows the confirm dialog at once or opens the system
 * write-settings screen. On older versions Dexter requests the permission, and PermissionListener
 * shows the dialog when it is granted. ConfirmListener then applies the URI and can finish the
 * calling activity.
 */
package kr.co.pridera.ringmaker.ringtone

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import java.io.File
import java.io.RandomAccessFile
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.contact.ContactActivity
import kr.co.pridera.ringmaker.log.ErrorLogger

object RingUtil {

    val className = RingUtil::class.java.name

    fun setRingtone(context: Context, uri: Uri?) {
        setRingtoneWithPermission(context, uri, false)
    }

    fun setRingtoneWithPermission(context: Context, uri: Uri?, finishAfterApply: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                showConfirmDialog(context, uri, finishAfterApply)
            } else { // setting으로 연결
                val intent =
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                // Nothing here resumes after the settings screen closes, so the caller has to call
                // again once access is granted to reach the dialog.
                context.startActivity(intent)
            }
        } else {
            Dexter.withContext(context)
                    .withPermissions(Manifest.permission.WRITE_SETTINGS)
                    .withListener(PermissionListener(context, uri, finishAfterApply))
                    .check()
        }
    }

    class PermissionListener(
        private val context: Context,
        private val uri: Uri?,
        private val finishAfterApply: Boolean
    ) : MultiplePermissionsListener {

        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
            // Only WRITE_SETTINGS is requested, so exactly one granted response means it was
            // allowed; any other count shows the toast instead.
            if (report.grantedPermissionResponses.size == 1) {
                showConfirmDialog(context, uri, finishAfterApply)
            } else {
                Toast.makeText(context, context.getString(R.string.toast_need_permission_writesetting), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
            // The request goes on without showing a rationale; a null token would throw here.
            token!!.continuePermissionRequest()
            ErrorLogger.log(className, "onPermissionRationaleShouldBeShown")
        }
    }

    private fun showConfirmDialog(context: Context, uri: Uri?, finishAfterApply: Boolean) {
        MaterialDialog.Builder(context)
                .title(R.string.dialog_ringtone_title)
                .content(R.string.dialog_ringtone_content)
                .positiveText(R.string.dialog_ringtone_positive)
                .negativeText(R.string.dialog_ringtone_negative)
                .onPositive(ConfirmListener(context, uri, finishAfterApply))
                .show()
    }

    class ConfirmListener(private val context: Context, private val uri: Uri?, private val finishAfterApply: Boolean) : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            applyDefaultRingtone(context, uri)
            // When finishAfterApply is true, the context must be an Activity, or this cast throws
            // ClassCastException.
            if (finishAfterApply) (context as Activity).finish()
        }
    }

    private fun applyDefaultRingtone(context: Context, uri: Uri?) {
        // The URI is passed through unchanged, including null.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri)
        Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Mode 0 to 3 selects the music, alarms, notifications or ringtones subfolder; any other mode
     * keeps music. The extension is appended as given, so it must include its own dot. Returns
     * null when no free name is found.
     */
    fun createRingtoneFile(mode: Int, title: CharSequence, ext: String): String? {

        var ringRoot = Environment.getExternalStorageDirectory().path
        if (!ringRoot.endsWith("/"))
            ringRoot += "/"

        var ringPath = "media/music/"
        when (mode) {
            0
            -> ringPath = "media/music/"
            1
            -> ringPath = "media/alarms/"
            2
            -> ringPath = "media/notifications/"
            3
            -> ringPath = "media/ringtones/"
        }
        ringPath = ringRoot + ringPath
        File(ringPath).mkdirs()
        val ringDir = File(ringPath)
        // If the folder cannot be created, the file falls back to the storage root.
        if (ringDir.isDirectory)
            ringRoot = ringPath

        // Only valid characters
        var validChars = ""
        // Everything but letters and digits is dropped, for example "My Song!" becomes "MySong".
        for (i in 0 until title.length)
            if (Character.isLetterOrDigit(title[i]))
                validChars += title[i]

        // Looking for an open name on the device
        var i = 0
        var isSuccess = false
        var ringFile: String? = null

        // Up to 100 names are tried: "MySong.mp3", then "MySong1.mp3" through "MySong99.mp3",
        // stopping at the first free one.
        while (i <= 99 && !isSuccess) {
            ringFile = when (i > 0) {
                true -> "$ringRoot$validChars$i$ext"
                else -> "$ringRoot$validChars$ext"
            }
            isSuccess = true
            try {
                val file = File(ringFile)
                // Opening for reading succeeds only if the file already exists, which marks the
                // name as taken; any exception leaves it counted as free.
                val openFile = RandomAccessFile(file, "r")
                openFile.close()
                isSuccess = false
            } catch (e: Exception) { }
            i++
        }

        return if (isSuccess) ringFile else null
    }

    fun openContactActivity(context: Context, uri: Uri) {
        val intent = Intent(context, ContactActivity::class.java).apply {
            // The URI travels as a string under the "selected_music" extra.
            putExtra("selected_music", uri.toString())
        }
        context.startActivity(intent)
    }
}
