package kr.co.pridera.ringmaker

import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import host.ContactsProvider
import host.MediaStoreProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the phone around the app holds: registers the host stand-ins and seeds them,
 * as the media scanner and the address book would
 */
object Host {

    fun register() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    fun addAudio(file: File, values: ContentValues = ContentValues()): Uri {
        values.put(MediaStore.Audio.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
    }

    fun addContact(name: String, phone: String, email: String): Uri {
        val contact = resolver.insert(ContactsContract.Contacts.CONTENT_URI,
                ContentValues().apply { put(ContactsContract.Contacts.DISPLAY_NAME, name) })!!
        for ((mimeType, data) in listOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to phone,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to email)) {
            resolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.CONTACT_ID, ContentUris.parseId(contact))
                put(ContactsContract.Data.MIMETYPE, mimeType)
                put(ContactsContract.Data.DATA1, data)
            })
        }
        return contact
    }

    // runs the main looper, its clock and its delayed tasks until the background work that posts to it is done
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done() || System.currentTimeMillis() > deadline) return
            Thread.sleep(10)
        }
    }
}
