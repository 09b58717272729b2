// Host stand-in for the phone's MediaStore audio provider (authority "media"), which Robolectric lacks:
// the audio table with the columns the app reads and writes. Like the media scanner, an insert fills what
// it is not given from the file: name, title, album (its folder), size, date and kind (from the folder).
package host;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends SqliteProvider {
    @Override
    protected String schema() {
        return "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT,"
                + " _display_name TEXT, _size INTEGER, date_modified INTEGER, mime_type TEXT, duration INTEGER,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 0)";
    }

    @Override
    protected String tableOf(Uri uri) {
        // Every uri maps to this one audio table, whatever volume or media kind it names, unlike
        // the real MediaStore, which keeps audio, images and video apart.
        return "audio";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(Media.DATA));
        String name = file.getName(), folder = file.getParent().toLowerCase();
        putIfAbsent(values, Media.DISPLAY_NAME, name);
        // The title comes only from the file name, and artist and duration are never filled,
        // whereas the real media scanner reads them from the file's tags.
        putIfAbsent(values, Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(values, Media.ALBUM, file.getParentFile().getName());
        putIfAbsent(values, Media.SIZE, file.length());
        putIfAbsent(values, Media.DATE_MODIFIED, file.lastModified() / 1000);
        putIfAbsent(values, Media.MIME_TYPE, name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m4a") ? "audio/mp4a-latm" : "audio/mpeg");
        if (!values.containsKey(Media.IS_RINGTONE) && !values.containsKey(Media.IS_MUSIC)) {
            values.put(Media.IS_RINGTONE, folder.endsWith("ringtones"));
            values.put(Media.IS_ALARM, folder.endsWith("alarms"));
            values.put(Media.IS_NOTIFICATION, folder.endsWith("notifications"));
            values.put(Media.IS_MUSIC, !folder.endsWith("ringtones") && !folder.endsWith("alarms") && !folder.endsWith("notifications"));
        }
        return super.insert(uri, values);
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (!values.containsKey(key)) values.putObject(key, value);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {Media.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {Media.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
