package app.paradise;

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
        return device.TestApp.call(name, token, path, kv);
    }
}
