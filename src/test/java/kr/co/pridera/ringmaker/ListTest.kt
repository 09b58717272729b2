/*
 * Robolectric tests of the main screen's music list. setUp registers the providers and adds three
 * short WAVs under ringtones, alarms and music, with artists that sort in the reverse order of the
 * titles. start launches MainActivity, and reload runs an action, waits until no dialog is
 * showing, then reads the titles from the fragment's adapter. The tests cover default order,
 * sorting and whether the sort choice is kept, refresh, search, opening the editor and the rate
 * dialog, error logging, and RingModel copying.
 */
package kr.co.pridera.ringmaker

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.provider.MediaStore.Audio.Media
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import java.io.File
import kr.co.pridera.ringmaker.adapter.MusicListFragment
import kr.co.pridera.ringmaker.edit.EditActivity
import kr.co.pridera.ringmaker.log.ErrorLogger
import kr.co.pridera.ringmaker.model.RealmRingModel
import kr.co.pridera.ringmaker.model.RingModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ListTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Looked up on each access because start replaces activity.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container) as MusicListFragment
    private val list get() = activity.findViewById<RecyclerView>(R.id.lv_media)

    @Before
    fun setUp() {
        Host.register()
        // Artist descending (Zed, Bob, Ann) and title descending both give Charlie, Bravo, Alpha,
        // while the default order puts Alpha first.
        add("ringtones/Charlie.wav", "Zed")
        add("alarms/Alpha.wav", "Ann")
        add("music/Bravo.wav", "Bob")
    }

    private fun add(path: String, artist: String) =
        Host.addAudio(wav(File(app.filesDir, path), 0.1), ContentValues().apply { put(Media.ARTIST, artist) })

    private fun start(): List<String?> {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return reload {}
    }

    // the titles that the list shows once the loading that the action starts is over
    private fun reload(action: () -> Unit): List<String?> {
        action()
        // The loading shows a dialog; the check also passes when no dialog was ever shown.
        Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        return (0 until fragment.adapter!!.itemCount).map { fragment.adapter!!.getItem(it).title }
    }

    @Test
    fun showsRowsWithFolderNameAndKindIcon() {
        // Sorted by title ascending, although Charlie was inserted first.
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), start())
        // Measuring and laying out makes the RecyclerView create its row views, so getChildAt has
        // a child to return.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        val row = list.getChildAt(0)
        assertEquals("Alpha.wav", row.findViewById<TextView>(R.id.row_file_name).text.toString())
        assertEquals(true, row.findViewById<TextView>(R.id.row_path).text.endsWith("files/alarms"))
        val icon = row.findViewById<ImageView>(R.id.imgv_type).drawable
        // A file in the alarms folder gets the alarm icon.
        assertEquals(R.drawable.ic_alarm, shadowOf(icon).createdFromResId)
    }

    @Test
    fun sortChoiceReordersAndIsKept() {
        start()
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), reload { shadowOf(activity).clickMenuItem(R.id.menuSortArtist_DES) })
        // A fresh MainActivity still lists by artist descending, which shows that the sort choice
        // was kept.
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), start())
        assertEquals(listOf("Charlie", "Bravo", "Alpha"), reload { shadowOf(activity).clickMenuItem(R.id.menuSortName_DES) })
    }

    @Test
    fun refreshShowsANewRow() {
        start()
        // Added after the first load, so the row appears only once refresh reloads the list.
        add("music/Delta.wav", "Dan")
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta"), reload { shadowOf(activity).clickMenuItem(R.id.action_refresh) })
    }

    @Test
    fun searchFiltersByAlbumArtistOrTitle() {
        start()
        val menu = MenuBuilder(activity)
        // Inflates the fragment's menu into a new MenuBuilder to reach its SearchView.
        fragment.onCreateOptionsMenu(menu, activity.menuInflater)
        val search = MenuItemCompat.getActionView(menu.findItem(R.id.action_search)) as SearchView
        // "alarms" matches only Alpha, "BOB" checks case-insensitive matching of the artist,
        // "char" a part of a title, and the empty query brings back all three.
        for ((query, titles) in listOf("alarms" to listOf("Alpha"), "BOB" to listOf("Bravo"), "char" to listOf("Charlie"),
                "" to listOf("Alpha", "Bravo", "Charlie"))) {
            // false only sets the text without submitting; the adapter has filtered by the time
            // the next line reads it.
            search.setQuery(query, false)
            assertEquals(titles, (0 until fragment.adapter!!.itemCount).map { fragment.adapter!!.getItem(it).title })
        }
    }

    @Test
    fun rateDialogShowsOnceAfterASavedRingtone() {
        start()
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        // Row 0 is Alpha, whose model the editor intent must carry.
        list.getChildAt(0).performClick()
        val editor = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EditActivity::class.java.name, editor.intent.component!!.className)
        assertEquals("Alpha", editor.intent.getParcelableExtra<RingModel>("selected_music")!!.title)

        // An OK result from the editor shows the rate dialog.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null)
        val rate = ShadowDialog.getLatestDialog() as MaterialDialog
        rate.getActionButton(DialogAction.POSITIVE).performClick()
        // The positive button starts an activity whose data is the app's store page.
        assertEquals(Uri.parse("market://details?id=kr.co.pridera.ringmaker"), shadowOf(app).nextStartedActivity.data)
        rate.dismiss()
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null)
        // The latest dialog is still the first one, so the second OK result showed no new rate
        // dialog.
        assertEquals(rate, ShadowDialog.getLatestDialog())
    }

    @Test
    fun loggedExceptionReachesCrashReports() {
        val error = IllegalStateException("broken")
        ErrorLogger.logException("ListTest", error)
        // A single logException call writes to both the crash-report tag and the caller's tag.
        assertEquals(error, ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable)
        assertEquals("broken", ShadowLog.getLogsForTag("ListTest").single().msg)
    }

    @Test
    fun ringModelKeepsEveryFieldThroughParcelAndRealm() {
        // The four flags are set to a mix of true and false, so a swapped flag would fail the
        // comparison.
        val model = RingModel("Title", "Artist", "Album", "/music/a.wav", "a.wav", 1234L, 5678L, "audio/wav",
                "content://media/external/audio/media/1", true, false, true, false)
        fun fields(m: RingModel) = listOf(m.title, m.artist, m.album, m.path, m.displayName, m.size, m.dateModified,
                m.mimeType, m.uri, m.isSelected, m.isFavorite, m.isHidden, m.isPlayable)
        val parcel = Parcel.obtain()
        model.writeToParcel(parcel, 0)
        // Rewinds the parcel before it is read back.
        parcel.setDataPosition(0)
        assertEquals(fields(model), fields(RingModel.CREATOR.createFromParcel(parcel)))

        val realm = RealmRingModel()
        realm.fromRingModel(model)
        val back = RingModel()
        back.fromRealm(realm)
        assertEquals(fields(model), fields(back))
        // An id with no row gives null.
        assertNull(RingtoneSetter(app.contentResolver).findEntry(Uri.parse("content://media/external/audio/media/99")))
    }
}
