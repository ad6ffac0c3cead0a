package co.ralvovel.ralvovel.ui.socialize.friends;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;

/** Another user of a social test: calls the backend stand-in over HTTP as that user's phone would. */
public final class Member {
    final Backend backend;
    public final String name;
    String token;

    private Member(Backend backend, String name) {
        this.backend = backend;
        this.name = name;
    }

    public static Member register(Backend backend, String name, String display) throws Exception {
        Member m = new Member(backend, name);
        m.token = m.call("account_register", "username", name, "name", display, "password", "secret99");
        return m;
    }

    /** The user signed in on the phone, with its stored token. */
    public static Member me(Backend backend) {
        Member m = new Member(backend, app.settings.UserPrefs.getInstance().getOwnerUsername());
        m.token = app.settings.UserPrefs.getInstance().getToken();
        return m;
    }

    public String call(String path, String... kv) throws Exception {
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

    /** A tap on a row of a list view (the phone's tap reaches the row, not the list's item click). */
    public static void tapRow(device.Phone phone, String text) {
        android.view.View v = phone.find(text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) v = (android.view.View) v.getParent();
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        phone.settle();
    }

}
