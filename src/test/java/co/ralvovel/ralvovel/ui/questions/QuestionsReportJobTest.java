package co.ralvovel.ralvovel.ui.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;
import device.Phone;
import device.TestApp;

/** J6, J7: reporting a received question, and the answering stats chart. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsReportJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /** A call to the stand-in as another user's phone would make it; returns the body. */
    static String call(String user, String token, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder("fromusername=" + URLEncoder.encode(user, "UTF-8"));
        for (int i = 0; i < kv.length; i += 2)
            form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/" + path).openConnection();
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", token);
        try (OutputStream os = c.getOutputStream()) { os.write(form.toString().getBytes("UTF-8")); }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }

    static void run(Phone phone, String... steps) throws Exception {
        for (String s : steps) { phone.act(s); System.out.println("> " + s + "\n" + phone.screen()); }
    }

    @Test
    public void lowReputationReportStaysLocalAndStatsShowAChart() throws Exception {
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Send me your worst joke, the very worst one please", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000001", "message", "What did you learn this week that surprised you?", "interest", "3", "gender", "0", "age", "0", "isself", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "tap Answer", "screenshot target/answer-tab.png", "tap btnGetQuestion", "wait 3", "spinner qustionMore Report", "tap radSpam", "tap Report", "wait 2");
        // A new user (under 120 points) reports only on the phone: the card goes, the stand-in hears nothing.
        String screen = phone.screen();
        assertTrue(screen, !screen.contains("worst joke") && screen.contains("What did you learn this week"));
        assertTrue(call("bob", bob, "adminsocialreports").equals("[]"));
        run(phone, "back", "tap statLayout");
        assertTrue(phone.find("chart") != null);
    }
}
