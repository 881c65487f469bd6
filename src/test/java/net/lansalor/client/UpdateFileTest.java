/*
 * Checks the content provider that hands the downloaded package to the installer: bytes written to
 * UpdateFile.file must be readable through UpdateFile.URI, with the package MIME type and a row
 * holding a display name and size. Any other URI, and any write through this one, must be refused.
 * Both tests go through the application's ContentResolver, so the provider is reached the way the
 * installer reaches it.
 */
package net.lansalor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class UpdateFileTest {
    /**
     * The application context, so the file written here is the one the provider serves.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void installerReadsTheVerifiedPackage() throws Exception {
        var apk = "verified package".getBytes("UTF-8");
        // Writing the file directly skips the download, which this test does not cover.
        Files.write(UpdateFile.file(context).toPath(), apk);

        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateFile.URI));
        try (var input = resolver.openInputStream(UpdateFile.URI)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        // With a null projection the row is expected as name in column 0 and size in column 1.
        try (var cursor = resolver.query(UpdateFile.URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Karamy-War.apk", cursor.getString(0));
            assertEquals(apk.length, cursor.getLong(1));
        }
    }

    @Test
    public void servesOnlyItsUriReadOnly() {
        // Same authority but another path, which getType and openInputStream must reject.
        var other = Uri.parse("content://net.lansalor.client.updates/other.apk");
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(other));
        assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(other));
        // Opening for write is refused with SecurityException, while insert, update and delete are
        // unsupported outright.
        assertThrows(
                SecurityException.class, () -> resolver.openFileDescriptor(UpdateFile.URI, "w"));
        assertThrows(
                UnsupportedOperationException.class,
                () -> resolver.insert(UpdateFile.URI, new ContentValues()));
        assertThrows(
                UnsupportedOperationException.class,
                () -> resolver.update(UpdateFile.URI, new ContentValues(), null, null));
        assertThrows(
                UnsupportedOperationException.class, () -> resolver.delete(UpdateFile.URI, null, null));
    }
}
