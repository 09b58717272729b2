/*
 * Robolectric tests of RingUtil's ringtone actions. setUp registers the providers, adds a
 * one-second WAV under ringtones and launches MainActivity as the host activity. The tests cover
 * the permission screen shown without WRITE_SETTINGS, setting the default ringtone after
 * confirming, and the contact picker with and without contacts.
 */
package kr.co.pridera.ringmaker

import android.app.AppOpsManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kr.co.pridera.ringmaker.contact.ContactActivity
import kr.co.pridera.ringmaker.ringtone.RingUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RingtoneTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity
    private lateinit var ring: Uri

    @Before
    fun setUp() {
        Host.register()
        ring = Host.addAudio(wav(File(app.filesDir, "ringtones/Bell.wav"), 1.0))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package, which RingUtil checks before it
     * writes.
     */
    private fun allowWriteSettings(mode: Int) = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, mode)

    @Test
    fun withoutWriteSettingsOpensItsPermissionScreen() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED)
        // With the op errored, the app opens the settings screen for its own package instead of a
        // dialog.
        RingUtil.setRingtone(activity, ring)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:" + app.packageName), intent.data)
    }

    @Test
    fun confirmedRingtoneBecomesTheDefault() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED)
        RingUtil.setRingtone(activity, ring)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // After confirming, the system default ringtone is the inserted row's uri.
        assertEquals(ring, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))
        assertEquals(app.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast())
    }

    private fun openContacts(): ContactActivity {
        // The test builds ContactActivity from the intent that openContactActivity started.
        RingUtil.openContactActivity(activity, ring)
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(ContactActivity::class.java, intent).setup().get()
    }

    @Test
    fun choosingAContactSetsItsRingtone() {
        Host.addContact("Lee Junho", "010-8765-4321", "junho@example.com")
        val kim = Host.addContact("Kim Minji", "010-1234-5678", "minji@example.com")
        val contacts = openContacts()
        val list = contacts.findViewById<ListView>(R.id.lv_contact)
        // Row 0 shows the contact added second, so the list is not in insertion order.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Kim Minji", row.findViewById<TextView>(android.R.id.text1).text.toString())
        // The phone number and the email are joined by two spaces.
        assertEquals("010-1234-5678  minji@example.com", row.findViewById<TextView>(android.R.id.text2).text.toString())

        // Clicking a row writes CUSTOM_RINGTONE on that contact, shows a toast and finishes the
        // activity.
        list.performItemClick(row, 0, 0)
        app.contentResolver.query(kim, arrayOf(Contacts.CUSTOM_RINGTONE), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(ring.toString(), it.getString(0))
        }
        assertEquals("The ringtone of Kim Minji is set.", ShadowToast.getTextOfLatestToast())
        assertEquals(true, contacts.isFinishing)
    }

    @Test
    fun noContactsShowsAnEmptyList() {
        // With no contacts, the adapter has no rows and the activity opens without failing.
        assertEquals(0, openContacts().findViewById<ListView>(R.id.lv_contact).adapter.count)
    }
}
