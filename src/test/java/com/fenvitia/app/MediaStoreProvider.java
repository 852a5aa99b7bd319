/*
 * Keeps media store inserts in memory. The id in each returned URI is the row's list index, and it
 * links the row to its bytes: update merges values into that row, and openFile opens the cache
 * file named by that index. Query, type and delete are stubs.
 */
package com.fenvitia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the device's media store under authority "media", which nothing answers under
 * Robolectric. Each inserted row keeps its values, and its bytes in a file of its own.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Rows are never removed, so each id stays valid for the whole test.
     */
    final List<ContentValues> rows = new ArrayList<>();

    File file(int row) {
        return new File(getContext().getCacheDir(), "media_" + row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        // The first insert gets id 0, the second id 1, and so on.
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the id in the URI is used; the selection is ignored, and the count is always 1.
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file((int) ContentUris.parseId(uri));
        try {
            // Creating the file first lets any mode open it. An IOException becomes
            // FileNotFoundException, the only checked exception openFile may throw.
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
