package app.paradise;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;

/** A second user of the Paradise job tests: calls the backend stand-in over HTTP as that user's phone would. */
final class Peer {
    final Backend backend;
    final String name;
    String token;

    private Peer(Backend backend, String name) {
        this.backend = backend;
        this.name = name;
    }

    static Peer register(Backend backend, String name) throws Exception {
        Peer p = new Peer(backend, name);
        p.token = p.call("account_register", "username", name, "name", name.toUpperCase(), "password", "secret99");
        return p;
    }

    static Peer of(Backend backend, String name, String token) {
        Peer p = new Peer(backend, name);
        p.token = token;
        return p;
    }

    String call(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("fromusername=" + URLEncoder.encode(name, "UTF-8"));
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", token);
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes("UTF-8"));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }
}
