/*
 * Drives the Launcher activity under Robolectric against a local ReleaseServer that publishes
 * signed release metadata and one package, covering the offer, download, verification,
 * install-permission and play paths. Each test reaches serve, directly or through launch, before
 * any activity exists, because serve starts the server and sets the two system properties the
 * launcher reads; stopServer closes that server afterwards. The check and download run on worker
 * threads that post back to the main looper, so await polls a condition while idling that looper,
 * and the dialog and started-activity helpers are built on it.
 */
package net.lansalor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public final class LauncherTest {
    /**
     * One RSA pair shared by all tests; its public half is always what the launcher is told to
     * trust, so metadata signed by any other pair must fail verification.
     */
    private static final KeyPair KEY = keyPair();
    /** The manifest's versionCode. */
    private static final int INSTALLED = 12;

    /**
     * Bytes the server publishes as the package; tests compare the downloaded file to them and use
     * their length as the byte limit for fetch and download.
     */
    private final byte[] apk = "a newer client package".getBytes();
    /**
     * Set by serve and dereferenced in stopServer, so a test that never calls serve would fail in
     * teardown with a NullPointerException.
     */
    private ReleaseServer server;

    /**
     * Checked exceptions are wrapped in AssertionError so the static initializer of KEY can call
     * this.
     */
    private static KeyPair keyPair() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Starts the server and points the launcher's two settings at it and at the test key. */
    private void serve(int versionCode, KeyPair signer) throws Exception {
        server = new ReleaseServer(apk, versionCode, signer.getPrivate());
        System.setProperty("net.lansalor.client.home", server.home());
        // The trusted key is KEY's public key whatever key signed the metadata, which is how a
        // mismatched signer is set up.
        System.setProperty(
                "net.lansalor.client.key",
                Base64.encodeToString(KEY.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    private Launcher launch(int versionCode, KeyPair signer, boolean canInstall) throws Exception {
        serve(versionCode, signer);
        // setupActivity takes the activity through create, start and resume, so the permission
        // flag below is set on an already running launcher.
        var launcher = Robolectric.setupActivity(Launcher.class);
        shadowOf(launcher.getPackageManager()).setCanRequestPackageInstalls(canInstall);
        return launcher;
    }

    /** Runs the main looper until the worker threads have posted what is awaited. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for at most 20 s (20_000_000_000 ns); idling after each sleep runs
        // whatever the workers posted, so each check sees fresh UI state.
        for (var deadline = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); ) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        await(
                () -> {
                    // Only the newest dialog counts, and only while showing with exactly this
                    // message; an older dialog with the same text is ignored once another appears.
                    var dialog = ShadowAlertDialog.getLatestAlertDialog();
                    return dialog != null
                            && dialog.isShowing()
                            && message.equals(shadowOf(dialog).getMessage().toString());
                });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the handlers the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued; the get below removes it, so a later check sees the next
        // start.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertInstaller(Intent view) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(UpdateFile.URI, view.getData());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The installer needs the read grant to open the content URI served by UpdateFile.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static void assertPlays(Launcher launcher, Intent started) {
        assertEquals("net.lansalor.client", started.getComponent().getPackageName());
        assertEquals("com.otclientv8.OTClientV8", started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void newerReleaseIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        // One above INSTALLED makes the served release newer, so an offer must appear.
        var launcher = launch(INSTALLED + 1, KEY, true);
        assertEquals(
                "Karamy War · sprawdzanie aktualizacji…", launcher.message.getText().toString());
        var offer = awaitDialog("Pobrać nowe wydanie klienta?");
        // A non-cancelable offer forces a choice between its buttons.
        assertFalse(shadowOf(offer).isCancelable());

        click(offer, AlertDialog.BUTTON_POSITIVE);
        assertInstaller(awaitStarted(launcher));
        assertTrue(launcher.isFinishing());
        assertArrayEquals(apk, Files.readAllBytes(UpdateFile.file(launcher).toPath()));
    }

    @Test
    public void closingDuringTheCheckShowsNoOffer() throws Exception {
        serve(INSTALLED + 1, KEY);
        var launcher = Robolectric.buildActivity(Launcher.class).create().get();
        var looper = shadowOf(Looper.getMainLooper());
        // Waits until a worker has posted to the main looper, so the check result is queued but
        // not yet run when finish is called.
        for (var deadline = System.nanoTime() + 20_000_000_000L; looper.isIdle(); Thread.sleep(5))
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
        // The newer release is found, and the user closed the launcher before the offer shows.
        launcher.finish();
        looper.idle();
        // The queued result, run after finish, must show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameVersionPlays() throws Exception {
        // An equal versionCode means no offer and a direct start of the game activity.
        var launcher = launch(INSTALLED, KEY, true);
        assertPlays(launcher, awaitStarted(launcher));
    }

    @Test
    public void installAsksForPermissionFirst() throws Exception {
        var launcher = launch(INSTALLED + 1, KEY, false);
        click(awaitDialog("Pobrać nowe wydanie klienta?"), AlertDialog.BUTTON_POSITIVE);
        // Without permission, accepting the offer opens the settings screen for a result instead
        // of the installer.
        await(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        var settings = shadowOf(launcher).getNextStartedActivityForResult();
        // Request code 10 is how the launcher recognises the settings result later.
        assertEquals(10, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:net.lansalor.client", settings.intent.getDataString());

        // Back without the permission.
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result with the flag still false ends in the refusal dialog.
        awaitDialog("Brak zgody na instalację aktualizacji.");
        // A result that install did not ask for changes nothing.
        var packages = shadowOf(launcher.getPackageManager());
        // The flag is granted first, so only the launcher's own tracking of its request can
        // explain why no installer starts.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(launcher).clearNextStartedActivities();
        launcher.onActivityResult(10, Activity.RESULT_OK, null);
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        // Asked again, and back with it.
        packages.setCanRequestPackageInstalls(false);
        // With the flag false again, a direct install issues a fresh settings request for the
        // result below to answer.
        launcher.install();
        var again = shadowOf(launcher).getNextStartedActivityForResult();
        packages.setCanRequestPackageInstalls(true);
        shadowOf(launcher).receiveResult(again.intent, Activity.RESULT_OK, null);
        assertInstaller(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mismatchedDownloadShowsTheErrorAndLeavesNothing() throws Exception {
        var launcher = launch(INSTALLED + 1, KEY, true);
        var offer = awaitDialog("Pobrać nowe wydanie klienta?");

        // Correct hash but a limit one byte short of the package, so the download must fail.
        launcher.download(server.sha, apk.length - 1);
        awaitDialog("Nie udało się pobrać lub zweryfikować pakietu.");
        assertFalse(UpdateFile.file(launcher).exists());
        // The failed attempt leaves no file at all in the cache directory.
        assertArrayEquals(new String[0], launcher.getCacheDir().list());

        // The offer's other choice, "Graj", plays the current version.
        click(offer, AlertDialog.BUTTON_NEGATIVE);
        // The offer is still showing behind the error and its negative button plays.
        assertPlays(launcher, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void fetchAcceptsOnlyAWholeOkBodyWithinItsMaximum() throws Exception {
        // fetch takes only a path, so serve is still needed for the server address and the server
        // to exist.
        serve(INSTALLED, KEY);
        var path = "/releases/" + server.sha + ".apk";
        var out = new ByteArrayOutputStream();
        // A limit equal to the body size succeeds and returns the byte count.
        assertEquals(apk.length, Launcher.fetch(path, out, apk.length));
        assertArrayEquals(apk, out.toByteArray());
        // One byte under the size throws instead of returning a truncated body.
        assertThrows(IOException.class, () -> Launcher.fetch(path, out, apk.length - 1));
        // An unknown path answers 404, which fetch reports as IOException even with a generous
        // limit.
        assertThrows(IOException.class, () -> Launcher.fetch("/releases/x.apk", out, 16_384));
    }

    @Test
    public void metadataSignedWithAnotherKeyShowsTheErrorDialogThatPlaysOrCloses()
            throws Exception {
        // A freshly generated pair, not KEY, signs the metadata, so the check fails.
        var player = launch(INSTALLED + 1, keyPair(), true);
        var error = awaitDialog("Nie udało się sprawdzić aktualizacji.");
        click(error, AlertDialog.BUTTON_POSITIVE);
        assertPlays(player, shadowOf(player).getNextStartedActivity());

        // A second launcher against the same server and properties reaches the same error.
        var closer = Robolectric.setupActivity(Launcher.class);
        var shown = awaitDialog("Nie udało się sprawdzić aktualizacji.");
        click(shown, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(closer.isFinishing());
        // Closing finishes the launcher without starting the game.
        assertNull(shadowOf(closer).peekNextStartedActivity());

        // Nothing is shown once finishing.
        closer.error("Nie udało się pobrać lub zweryfikować pakietu.");
        // error on a finishing launcher leaves the newest dialog unchanged.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
