/*
 * Queries every phone row in the contacts provider, looks up a first email for each, and lists
 * name, number and email. A tap writes the ring uri passed in the intent as that contact's custom
 * ringtone, shows a toast naming the contact and closes the screen.
 */
package kr.co.pridera.ringmaker.contact

import android.content.ContentUris
import android.content.ContentValues
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kr.co.pridera.ringmaker.R
import kr.co.pridera.ringmaker.model.ContactList

/**
 * Lists the contacts and sets the chosen one's ringtone to the "selected_music" uri
 */
class ContactActivity : AppCompatActivity() {

    /**
     * contacts and contactIds are filled together, one entry per phone row, so a list position
     * indexes both; a contact with two numbers appears twice with the same id.
     */
    private val contacts = ArrayList<ContactList>()
    private val contactIds = ArrayList<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        val ringUri = intent.getStringExtra("selected_music")

        // Sorted by display name; a null cursor leaves both lists empty, and use closes the
        // cursor.
        contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER),
                null, null, Phone.DISPLAY_NAME)?.use {
            while (it.moveToNext()) {
                contactIds.add(it.getLong(0))
                // findEmail runs one extra query per phone row and keeps only the first address it
                // finds, or null.
                contacts.add(ContactList(it.getString(1), it.getString(2), findEmail(it.getLong(0))))
            }
        }

        val listView = findViewById<ListView>(R.id.lv_contact)
        // super.getView inflates or reuses the two-line row and fills text1 from toString; both
        // texts are then overwritten from the contact.
        listView.adapter = object : ArrayAdapter<ContactList>(this, android.R.layout.simple_list_item_2, android.R.id.text1, contacts) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val contact = contacts[position]
                view.findViewById<TextView>(android.R.id.text1).text = contact.name
                // A null phone or email is left out; two present values are separated by two
                // spaces.
                view.findViewById<TextView>(android.R.id.text2).text = listOfNotNull(contact.phone, contact.email).joinToString("  ")
                return view
            }
        }
        listView.setOnItemClickListener { _, _, position, _ ->
            val values = ContentValues().apply { put(Contacts.CUSTOM_RINGTONE, ringUri) }
            contentResolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactIds[position]), values, null, null)
            Toast.makeText(this, getString(R.string.contact_ringtone_success, contacts[position].name), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun findEmail(contactId: Long): String? =
        contentResolver.query(Email.CONTENT_URI, arrayOf(Email.ADDRESS), Email.CONTACT_ID + " = ?",
                arrayOf(contactId.toString()), null)?.use { if (it.moveToFirst()) it.getString(0) else null }
}
