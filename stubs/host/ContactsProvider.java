// Host stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks:
// contacts with their custom ringtone, and data rows (phone numbers, e-mail addresses) read through the
// data/phones and data/emails views.
package host;

import android.net.Uri;

import java.util.List;

public class ContactsProvider extends SqliteProvider {
    @Override
    protected String schema() {
        return "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT);"
                + "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT);"
                + "CREATE VIEW phones AS SELECT data._id, contact_id, display_name, data1 FROM data"
                + " JOIN contacts ON contact_id = contacts._id WHERE mimetype = 'vnd.android.cursor.item/phone_v2';"
                + "CREATE VIEW emails AS SELECT data._id, contact_id, display_name, data1 FROM data"
                + " JOIN contacts ON contact_id = contacts._id WHERE mimetype = 'vnd.android.cursor.item/email_v2'";
    }

    @Override
    protected String tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(0).equals("data") && segments.size() > 1 ? segments.get(1) : segments.get(0);
    }
}
