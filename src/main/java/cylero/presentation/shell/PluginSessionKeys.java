/*
 * Holds the string keys that name session tabs: fixed keys plus a peer key built by prefixing
 * "peer:" to an IP.
 */
package cylero.presentation.shell;

/** Session tab keys. */
public final class PluginSessionKeys {

    public static final String ROOM = "room";
    public static final String ADD_PEER = "__add_peer__";
    public static final String PEER_DRAFT = "peer:__draft__";

    private PluginSessionKeys() {}

    public static String peer(String ip) {
        return "peer:" + ip;
    }
}
