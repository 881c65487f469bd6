/*
 * Stand-in for the release server at Launcher.HOME, on a loopback port that the machine picks. It
 * publishes one package: /releases/android.json carries the payload JSON (versionCode, sha256 as
 * lowercase hex, bytes) signed with SHA256withRSA by the given key, /releases/<sha256>.apk carries
 * the package, and anything else answers 404.
 */
package net.lansalor.client;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;

final class ReleaseServer implements AutoCloseable {
    final String sha;
    private final HttpServer server;

    ReleaseServer(byte[] apk, int versionCode, PrivateKey key) throws Exception {
        var hex = new StringBuilder();
        for (var b : MessageDigest.getInstance("SHA-256").digest(apk))
            hex.append(String.format("%02x", b & 0xff));
        sha = hex.toString();
        var payload =
                new JSONObject()
                        .put("versionCode", versionCode)
                        .put("sha256", sha)
                        .put("bytes", apk.length)
                        .toString()
                        .getBytes("UTF-8");
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        var release =
                new JSONObject()
                        .put("payload", Base64.getEncoder().encodeToString(payload))
                        .put("signature", Base64.getEncoder().encodeToString(signature.sign()))
                        .toString()
                        .getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(
                "/",
                exchange -> {
                    var path = exchange.getRequestURI().getPath();
                    var body =
                            path.equals("/releases/android.json")
                                    ? release
                                    : path.equals("/releases/" + sha + ".apk") ? apk : null;
                    try {
                        if (body == null) exchange.sendResponseHeaders(404, -1);
                        else {
                            exchange.sendResponseHeaders(200, body.length);
                            exchange.getResponseBody().write(body);
                        }
                    } finally {
                        exchange.close();
                    }
                });
        server.start();
    }

    /** The address to point the launcher at, for the net.lansalor.client.home setting. */
    String home() {
        var address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
