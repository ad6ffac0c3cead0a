package app.paradise;

import backend.Backend;

/** For tests in other packages: a call to the stand-in as a second user, "vipfriend". */
public final class PeerAccess {
    private static Peer peer;

    private PeerAccess() {
    }

    public static String call(Backend backend, String path, String... kv) throws Exception {
        if (peer == null) peer = Peer.register(backend, "vipfriend");
        return peer.call(path, kv);
    }
}
