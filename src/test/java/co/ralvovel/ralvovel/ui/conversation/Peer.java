package co.ralvovel.ralvovel.ui.conversation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.settings.UserPrefs;
import backend.Backend;

/** The other user of a chat test: calls the backend stand-in over HTTP as that user's phone would. */
public final class Peer {
    final Backend backend;
    final String name;
    String token;

    Peer(Backend backend, String name, String token) {
        this.backend = backend;
        this.name = name;
        this.token = token;
    }

    /** A second user registered on the stand-in. */
    public static Peer register(Backend backend, String name) throws Exception {
        Peer p = new Peer(backend, name, null);
        p.token = p.call("account_register", "username", name, "name", name.toUpperCase(), "password", "secret99");
        return p;
    }

    /** The user signed in on the phone, as its stored token. */
    public static Peer me(Backend backend) {
        UserPrefs prefs = UserPrefs.getInstance();
        return new Peer(backend, prefs.getOwnerUsername(), prefs.getToken());
    }

    /** Makes both users friends (a request from each side). */
    public void befriend(Peer other) throws Exception {
        call("user_friendrequest", "tousername", other.name);
        other.call("user_friendrequest", "tousername", name);
    }

    public String call(String path, String... kv) throws Exception {
        return device.TestApp.call(name, token, path, kv);
    }

    /** A file sent as the phone's media senders send it: one multipart part, the fields as headers. */
    public String upload(String path, byte[] file, String... kv) throws Exception {
        String boundary = "peer" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"media\"\r\n\r\n").getBytes("UTF-8"));
        body.write(file);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        String[] headers = java.util.Arrays.copyOf(kv, kv.length + 2);
        headers[kv.length] = "fromusername";
        headers[kv.length + 1] = name;
        return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), headers);
    }

    private String send(String path, String type, byte[] body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        if (token != null) c.setRequestProperty("Authorization", token);
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body);
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }
}
