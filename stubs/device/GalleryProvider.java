/*
 * Stand-in for the device's gallery, MediaStore, which Robolectric does not have: a provider for
 * the "media" authority that lists the image files under one folder in an in-memory SQLite table
 * with a _data column, and answers each query with the caller's own projection, selection and
 * arguments.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class GalleryProvider extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE images (_data TEXT)");
        return true;
    }

    /** Lists the JPEG and PNG files under folder, and in its subfolders, in place of those before. */
    public void serve(File folder) throws IOException {
        database.delete("images", null, null);
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (file.toString().matches("(?i).*\\.(jpe?g|png)")) {
                    ContentValues values = new ContentValues();
                    values.put("_data", file.toAbsolutePath().toString());
                    database.insert("images", null, values);
                }
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("images", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
