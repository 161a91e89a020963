/*
 * Stand-in for the phone's media store (the MediaStore content provider, authority "media"),
 * which a Robolectric run lacks: it answers image queries from the real picture files (jpg, png,
 * gif, webp) in the folder named by the JVM system property "mediastore.dir". Register it as the
 * phone would: Robolectric.setupContentProvider(FolderMediaProvider.class, "media").
 */
package com.welvalor.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FolderMediaProvider extends ContentProvider {

    public static final String DIR_PROPERTY = "mediastore.dir";

    private static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * One row a picture, with the columns asked for. The selection may ask for a size above 0
     * ("_size>0") and for MIME types ("mime_type=?", values from selectionArgs); the sort order is
     * one column, ASC or DESC.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<Object[]> rows = new ArrayList<>();
        String dir = System.getProperty(DIR_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles();
        String where = selection == null ? "" : selection.replace(" ", "");
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String mime = mimeType(file.getName());
                if (mime == null || !file.isFile()) {
                    continue;
                }
                if (where.contains(COLUMNS[5] + ">0") && file.length() <= 0 || where.contains(COLUMNS[4] + "=?")
                        && (selectionArgs == null || !Arrays.asList(selectionArgs).contains(mime))) {
                    continue;
                }
                rows.add(new Object[] {(long) rows.size() + 1, file.getAbsolutePath(), file.getName(),
                        file.lastModified() / 1000, mime, file.length()});
            }
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] order = sortOrder.trim().split("\\s+");
            final int column = Arrays.asList(COLUMNS).indexOf(order[0]);
            final int sign = order.length > 1 && "DESC".equalsIgnoreCase(order[1]) ? -1 : 1;
            if (column >= 0) {
                Collections.sort(rows, (a, b) -> sign * compare(a[column], b[column]));
            }
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int column = Arrays.asList(COLUMNS).indexOf(columns[i]);
                values[i] = column >= 0 ? row[column] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return lower.endsWith(".webp") ? "image/webp" : null;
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
