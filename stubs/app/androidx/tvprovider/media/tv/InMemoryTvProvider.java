// Part of the androidx.tvprovider stand-in (androidx.tvprovider, not served): a content provider that keeps the Watch Next rows in an in-memory list while the process lives.
package androidx.tvprovider.media.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows live in a list: insert adds one with the next id, update and delete act on the row whose id
 * ends the URI, and a query of the table returns all rows. The manifest declares it with
 * {@link #AUTHORITY}.
 */
public class InMemoryTvProvider extends ContentProvider {
    public static final String AUTHORITY = "androidx.tvprovider.inmemory";

    private static final List<ContentValues> rows = new ArrayList<>();
    private static long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Selection, selection arguments and sortOrder are ignored in this stub, as they are by update
     * and delete, unlike the platform TV provider, which applies them to its database. So any
     * query of the table returns every row, in insertion order, and a requested column a row lacks
     * comes back null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : WatchNextProgram.PROJECTION;
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (rows) {
            long id = idOf(uri);
            for (ContentValues row : rows) {
                if (id >= 0 && row.getAsLong(BaseColumns._ID) != id) continue;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (rows) {
            ContentValues row = new ContentValues(values);
            long id = nextId++;
            row.put(BaseColumns._ID, id);
            rows.add(row);
            return ContentUris.withAppendedId(TvContractCompat.WatchNextPrograms.CONTENT_URI, id);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = idOf(uri);
        int count = 0;
        synchronized (rows) {
            for (ContentValues row : rows) {
                if (id >= 0 && row.getAsLong(BaseColumns._ID) != id) continue;
                Long rowId = row.getAsLong(BaseColumns._ID);
                row.putAll(values);
                row.put(BaseColumns._ID, rowId);
                count++;
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = idOf(uri);
        int count = 0;
        synchronized (rows) {
            Iterator<ContentValues> it = rows.iterator();
            while (it.hasNext()) {
                ContentValues row = it.next();
                if (id >= 0 && row.getAsLong(BaseColumns._ID) != id) continue;
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return idOf(uri) >= 0
                ? "vnd.android.cursor.item/watch_next_program"
                : "vnd.android.cursor.dir/watch_next_program";
    }

    private static long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) return -1;
        try {
            return Long.parseLong(segments.get(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
