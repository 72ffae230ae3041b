/*
 * Every URI reads and writes one in-memory SQLite table, unlike the real MediaStore, where the URI
 * selects the volume and media type.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stand-in for the Android system's MediaStore content provider (authority "media"), which
 * Robolectric lacks: one SQLite table of the audio columns the app writes and reads. Like the
 * system's media scanner, insert fills DISPLAY_NAME from the file name in DATA.
 */
public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, album TEXT, duration INTEGER, date_added INTEGER, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, new File(row.getAsString(MediaStore.Audio.Media.DATA)).getName());
        return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Any update throws here, whereas the real MediaStore changes the matching rows.
        throw new UnsupportedOperationException("the app updates no MediaStore row");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
