// Host stand-in: the base of the phone's content providers that Robolectric lacks. One in-memory SQLite
// database; a uri names a table or view (tableOf), and a numeric last segment picks one row by _id.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class SqliteProvider extends ContentProvider {
    protected SQLiteDatabase db;

    protected abstract String schema();

    protected abstract String tableOf(Uri uri);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema().split(";")) db.execSQL(statement);
        return true;
    }

    private static String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("\\d+")) return selection;
        return selection == null ? "_id = " + id : "_id = " + id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(tableOf(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    /**
     * Inserts, updates and deletes send no change notification, unlike the real contacts and media
     * providers, so observers hear nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(tableOf(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(tableOf(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(tableOf(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
