/*
 * A read-only content provider for cache files named payment-proof-camera-<digits>.jpg. Every
 * entry point passes the URI through file(), which accepts exactly one path segment matching that
 * pattern. Other cache files and nested paths are rejected with IllegalArgumentException. Insert,
 * update and delete always throw.
 */
package com.zalretix.nativeapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves payment-proof camera photos stored in the app's cache directory. */
public final class PaymentProofCameraProvider extends ContentProvider {
    /**
     * The same prefix the file-name pattern in file() requires.
     */
    static final String PREFIX = "payment-proof-camera-";

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // "/payment-proof-camera-17.jpg" is accepted, while "/x/payment-proof-camera-17.jpg" and
        // "/payment-proof-camera-a.jpg" are rejected.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("payment-proof-camera-[0-9]+\\.jpg")) {
            throw new IllegalArgumentException("Invalid camera photo URI");
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        // A missing file is reported as not found instead of being created.
        if (!file.isFile()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        // A null projection falls back to display name and size.
        if (projection == null) projection = new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        // Requested columns other than these two stay null in the row.
        for (int index = 0; index < projection.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index]))
                row[index] = file.getName();
            if (OpenableColumns.SIZE.equals(projection[index]))
                row[index] = file.length();
        }
        // Always exactly one row. A missing file reports size 0, because File.length returns 0 for
        // it.
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Called only to validate the URI, so unrelated URIs throw instead of getting a type.
        file(uri);
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
