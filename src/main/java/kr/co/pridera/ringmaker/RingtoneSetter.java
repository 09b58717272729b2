/*
 * Wraps a ContentResolver to turn rows of the external audio table of MediaStore into RingModel
 * objects, and to write a model's title and four flags back to its row. Both queries hand their
 * cursor to read, which builds one model per row and closes the cursor; findEntry keeps only the
 * first. read passes each row's content uri into the model, and updateEntry parses getUri() to
 * address its update.
 */
package kr.co.pridera.ringmaker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;

import kr.co.pridera.ringmaker.model.RingModel;

/**
 * Reads and writes the phone's audio entries in MediaStore
 */
public class RingtoneSetter {
    // sortId 0..5: title, date, artist, each ascending then descending
    private static final String[] SORT_ORDERS = {
            Media.TITLE + " ASC", Media.TITLE + " DESC",
            Media.DATE_MODIFIED + " ASC", Media.DATE_MODIFIED + " DESC",
            Media.ARTIST + " ASC", Media.ARTIST + " DESC"};

    private final ContentResolver resolver;

    public RingtoneSetter(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Lists every row of the external audio table, sorted by SORT_ORDERS[sortId]; a sortId outside
     * 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public ArrayList<RingModel> getRingList(String keyword, String category, int sortId, int ringType) {
        return read(resolver.query(Media.EXTERNAL_CONTENT_URI, null, null, null, SORT_ORDERS[sortId]));
    }

    /**
     * Returns null for a null uri, a null cursor or no rows, and otherwise the first row's model.
     */
    public RingModel findEntry(Uri uri) {
        if (uri == null) return null;
        ArrayList<RingModel> list = read(resolver.query(uri, null, null, null, null));
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateEntry(RingModel model) {
        if (model == null) return;
        ContentValues values = new ContentValues();
        values.put(Media.TITLE, model.getTitle());
        values.put(Media.IS_RINGTONE, model.isSelected());
        values.put(Media.IS_ALARM, model.isFavorite());
        values.put(Media.IS_NOTIFICATION, model.isHidden());
        values.put(Media.IS_MUSIC, model.isPlayable());
        // The update goes to whatever row the model's uri string names, so a model needs a
        // parseable content uri there.
        resolver.update(Uri.parse(model.getUri()), values, null, null);
    }

    private ArrayList<RingModel> read(Cursor cursor) {
        ArrayList<RingModel> list = new ArrayList<>();
        if (cursor == null) return list;
        try {
            while (cursor.moveToNext()) {
                // The uri given to the model is rebuilt from EXTERNAL_CONTENT_URI and the row's
                // _ID, whatever uri was queried; getColumnIndexOrThrow throws
                // IllegalArgumentException for a missing column, and the finally block still
                // closes the cursor.
                list.add(new RingModel(string(cursor, Media.TITLE), string(cursor, Media.ARTIST), string(cursor, Media.ALBUM),
                        string(cursor, Media.DATA), string(cursor, Media.DISPLAY_NAME),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED)), string(cursor, Media.MIME_TYPE),
                        ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID))).toString(),
                        flag(cursor, Media.IS_RINGTONE), flag(cursor, Media.IS_ALARM), flag(cursor, Media.IS_NOTIFICATION), flag(cursor, Media.IS_MUSIC)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static boolean flag(Cursor cursor, String column) {
        // Any nonzero integer counts as true.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
