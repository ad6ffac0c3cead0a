package co.ralvovel.ralvovel.ui.socialize.friends;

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
        return device.TestApp.call(name, token, path, kv);
    }

    /** A tap on a row of a list view, by its text. */
    public static void tapRow(device.Phone phone, String text) {
        co.ralvovel.ralvovel.ui.conversation.Ui.tapRow(phone, text);
    }

}
