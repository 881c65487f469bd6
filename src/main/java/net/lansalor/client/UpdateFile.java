/*
 * Serves the single verified update package to the system installer as a read-only content URI.
 * Launcher moves the checked APK to the path file returns and passes URI to the installer. Every
 * entry point first rejects any other URI through check. openFile and query read the file at call
 * time, so they reflect whatever is in place when the installer asks.
 */
package net.lansalor.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    /**
     * The only URI served. It is compared with equals, so any other path or query string is
     * rejected.
     */
    static final Uri URI = Uri.parse("content://net.lansalor.client.updates/update.apk");

    /**
     * Location shared with Launcher.download, which renames the verified package here before
     * install reads it through this provider.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), "verified-update.apk");
    }

    private void check(Uri requested) {
        if (!URI.equals(requested)) throw new IllegalArgumentException("Unknown file");
    }

    @Override
    public String getType(Uri requested) {
        check(requested);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri requested, String mode) throws FileNotFoundException {
        check(requested);
        // Only plain "r" is accepted; modes such as "w" or "rw" throw, so readers can never alter
        // the package.
        if (!"r".equals(mode)) throw new SecurityException();
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri requested,
            String[] projection,
            String selection,
            String[] arguments,
            String order) {
        check(requested);
        // A null projection defaults to the display name and size columns.
        if (projection == null)
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var cursor = new MatrixCursor(projection);
        var row = cursor.newRow();
        // Builds one row: unknown columns get null, and SIZE is the current file length, which
        // File.length reports as 0 when the file is absent.
        for (String column : projection)
            row.add(
                    OpenableColumns.DISPLAY_NAME.equals(column)
                            ? "Karamy-War.apk"
                            : OpenableColumns.SIZE.equals(column) ? file(getContext()).length() : null);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Needs no setup, since the file is resolved on each call.
        return true;
    }

    @Override
    public Uri insert(Uri requested, ContentValues values) {
        // The provider is read-only, so every mutating call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri requested, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri requested, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
