/*
 * Checks a server for a newer client release, verifies it, and then either starts the game
 * activity or downloads and installs the update. onCreate starts a worker thread that fetches
 * signed JSON metadata, checks its RSA signature with the bundled key and compares its versionCode
 * with the installed one. Only a newer release leads to the download offer. download streams the
 * package into a temp file while hashing it, requires both the advertised byte count and SHA-256
 * to match, and then moves it to the path UpdateFile serves. install hands that content URI to the
 * system installer, going through the unknown-sources settings screen first when needed, and
 * onActivityResult resumes it from there.
 */
package net.lansalor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class Launcher extends Activity {
    /**
     * Base address that fetch prefixes to every requested path, unless the system property
     * net.lansalor.client.home names another.
     */
    static final String HOME = "https://game-updates.example";
    /**
     * Base64 X.509 SubjectPublicKeyInfo holding the RSA key that verifies the release metadata
     * signature, unless the system property net.lansalor.client.key holds another.
     */
    static final String PUBLIC_KEY =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAtuGUKFMFmjgyA4QeO1AXcNY5/Gp4i1wHN+Kx+4GW8hmmUoWHf4op+Xa64g1wg4PQSnj/t98QfAVfrzkSnYF7DsGZmGNH2vg3x/4VV5nEd7RjoPzSOfb948dsovxvDxw1uQPkh0rRGh/hqHb7gHCEqYemKVDEFn4OCPHpBaNd+hf/skf7064daY6ptf2wm1hK5EdE6GJHZvsez5q2HP7ijQl49j1Cl+3jTS+6FCg9P1JREF3fG8oa/xWUGcQZsYROP+EgufHqYCCHyuzoPGifHY1NJG8FaNKAHR1bl+jU5vTuLE87iidOHhbpcZxdRMOEqkvivzZLcCU5pg2hYt38pwX6z3nh7NYbITXi7bq3RqnWptYRSPtS3ct/6rWYrBEXAJHWNjMWopRwfJZARPCZ7Ktgesu+btUUzpGWyF6OMdrsQaQmNJzOL9ltYJ/FFdkMQ6OnKGiM1ILD3KIn41Ujot1tcFHDE3DzCtV8Tgeqs6120shjCxY9CmXL7SqRR2mzAgMBAAE=";
    TextView message;
    /**
     * Set only when install sends the user to the permission screen, so onActivityResult reacts to
     * that round trip and ignores other results.
     */
    boolean pendingInstall;

    void status(String s) {
        message.setText(s);
    }

    void play() {
        // Starts the game by explicit class name within this app's package, then finishes so the
        // launcher does not stay on the back stack.
        startActivity(new Intent().setClassName(this, "com.otclientv8.OTClientV8"));
        finish();
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(22);
        setContentView(message);
        status("Karamy War · sprawdzanie aktualizacji…");
        // Network and crypto work runs here, off the UI thread; every UI change goes back through
        // runOnUiThread.
        new Thread(
                        () -> {
                            try {
                                var output = new ByteArrayOutputStream();
                                // The metadata body is capped at 16,384 bytes; a larger response
                                // makes fetch throw before parsing.
                                fetch("/releases/android.json", output, 16_384);
                                var release = new JSONObject(output.toString("UTF-8"));
                                var payload =
                                        Base64.decode(
                                                release.getString("payload"), Base64.DEFAULT);
                                // The release metadata must be signed with the bundled key.
                                var signature = Signature.getInstance("SHA256withRSA");
                                signature.initVerify(
                                        KeyFactory.getInstance("RSA")
                                                .generatePublic(
                                                        new X509EncodedKeySpec(
                                                                Base64.decode(
                                                                        System.getProperty(
                                                                                "net.lansalor.client.key",
                                                                                PUBLIC_KEY),
                                                                        Base64.DEFAULT))));
                                // The signature covers the exact decoded payload bytes, and the
                                // JSON inside is parsed only after verify succeeds, so the outer
                                // object is just a carrier for payload and signature.
                                signature.update(payload);
                                if (!signature.verify(
                                        Base64.decode(
                                                release.getString("signature"), Base64.DEFAULT)))
                                    throw new SecurityException();
                                var metadata = new JSONObject(new String(payload, "UTF-8"));
                                var version =
                                        getPackageManager()
                                                .getPackageInfo(getPackageName(), 0)
                                                .versionCode;
                                // An equal or older release skips the update: installed 12 and
                                // metadata 12 goes straight to play. The isFinishing check keeps
                                // the game from starting after the launcher has closed.
                                if (metadata.getInt("versionCode") <= version) {
                                    runOnUiThread(
                                            () -> {
                                                if (!isFinishing()) play();
                                            });
                                    return;
                                }
                                var sha = metadata.getString("sha256");
                                var size = metadata.getInt("bytes");
                                // sha must be exactly 64 lowercase hex characters, because
                                // download builds it into a path and compares it against a
                                // lowercase %02x digest. size must be within 1..250,000,000 bytes.
                                if (!sha.matches("[0-9a-f]{64}") || size <= 0 || size > 250_000_000)
                                    throw new IOException();
                                // The dialog cannot be dismissed, so the user must choose between
                                // downloading and playing the current version. Nothing is shown
                                // once the launcher is finishing.
                                runOnUiThread(
                                        () -> {
                                            if (!isFinishing())
                                                new AlertDialog.Builder(this)
                                                        .setTitle("Aktualizacja Karamy War")
                                                        .setMessage("Pobrać nowe wydanie klienta?")
                                                        .setPositiveButton(
                                                                "Pobierz",
                                                                (i, w) -> download(sha, size))
                                                        .setNegativeButton("Graj", (i, w) -> play())
                                                        .setCancelable(false)
                                                        .show();
                                        });
                            } catch (Exception error) {
                                // Any failure lands here: network, non-200, oversize body, JSON,
                                // signature or bounds.
                                runOnUiThread(() -> error("Nie udało się sprawdzić aktualizacji."));
                            }
                        })
                .start();
    }

    /**
     * Streams the response body into destination and returns the byte count. It throws if the
     * status is not 200 or if the body exceeds maximum.
     */
    static int fetch(String path, OutputStream destination, int maximum) throws IOException {
        var connection =
                (HttpURLConnection)
                        new URL(System.getProperty("net.lansalor.client.home", HOME) + path)
                                .openConnection();
        // Redirects are not followed, so a 3xx response counts as non-200 and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(20_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException();
            try (var input = connection.getInputStream()) {
                var buffer = new byte[32_768];
                var total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The total is checked before writing, so the chunk that crosses the limit is
                    // never written. With maximum 16,384, reads of 16,000 and then 500 throw at
                    // 16,500.
                    if ((total += read) > maximum) throw new IOException();
                    destination.write(buffer, 0, read);
                }
                return total;
            }
        } finally {
            // Runs on success and on every failure path.
            connection.disconnect();
        }
    }

    void download(String sha, int size) {
        status("Pobieranie i sprawdzanie pakietu…");
        new Thread(
                        () -> {
                            try {
                                var digest = MessageDigest.getInstance("SHA-256");
                                // A uniquely named file in the cache directory, so a failed
                                // attempt never touches the verified file.
                                var partial = File.createTempFile("release-", ".part", getCacheDir());
                                try {
                                    // DigestOutputStream hashes every byte as it is written.
                                    // Try-with-resources closes the file before the digest is
                                    // read.
                                    try (var out =
                                            new DigestOutputStream(
                                                    new FileOutputStream(partial), digest)) {
                                        // Passing size as the maximum and then comparing the
                                        // returned total requires exactly size bytes. More bytes
                                        // throw inside fetch, and fewer return a smaller total.
                                        if (fetch("/releases/" + sha + ".apk", out, size) != size)
                                            throw new IOException();
                                    }
                                    var hex = new StringBuilder();
                                    for (var b : digest.digest())
                                        hex.append(String.format("%02x", b & 0xff));
                                    // Short-circuit evaluation means the rename happens only after
                                    // the hash matches.
                                    if (!sha.contentEquals(hex)
                                            || !partial.renameTo(UpdateFile.file(this)))
                                        throw new IOException();
                                } finally {
                                    // Leftover only if the download or verification failed.
                                    partial.delete();
                                }
                                // Reached only once the verified package sits at UpdateFile's
                                // path.
                                runOnUiThread(this::install);
                            } catch (Exception error) {
                                runOnUiThread(
                                        () ->
                                                error(
                                                        "Nie udało się pobrać lub zweryfikować pakietu."));
                            }
                        })
                .start();
    }

    void error(String text) {
        // No dialog is shown once the activity is finishing. Otherwise the user can run the
        // current version or close.
        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setMessage(text)
                    .setPositiveButton("Uruchom obecną wersję", (i, w) -> play())
                    .setNegativeButton("Zamknij", (i, w) -> finish())
                    .setCancelable(false)
                    .show();
    }

    void install() {
        try {
            // On API 26+ the app needs user permission to request installs. Request code 10 is
            // matched in onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getPackageManager().canRequestPackageInstalls()) {
                pendingInstall = true;
                startActivityForResult(
                        new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())),
                        10);
                return;
            }
            var view =
                    new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(
                                    UpdateFile.URI, "application/vnd.android.package-archive");
            // Lets the installer read the provider URI without the provider being otherwise
            // readable to it.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(view);
            finish();
        } catch (Exception error) {
            error("Instalator Androida jest niedostępny.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The flag ensures only the permission round trip started by install is handled, and only
        // once.
        if (request == 10 && pendingInstall) {
            pendingInstall = false;
            // Permission is checked again because the user may have backed out without granting
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && getPackageManager().canRequestPackageInstalls())
                install();
            else error("Brak zgody na instalację aktualizacji.");
        }
    }
}
