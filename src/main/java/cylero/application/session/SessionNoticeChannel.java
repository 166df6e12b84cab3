/*
 * Maps session notice channels to and from the string ids used on the wire.
 */
package cylero.application.session;

public enum SessionNoticeChannel {
    SCREEN_CAST("screen_cast");

    private final String wireId;

    SessionNoticeChannel(String wireId) {
        this.wireId = wireId;
    }

    public String wireId() {
        return wireId;
    }

    /**
     * Case-sensitive lookup: "screen_cast" gives SCREEN_CAST, while null, "SCREEN_CAST" or any
     * unknown id gives null, so callers must check.
     */
    public static SessionNoticeChannel fromWireId(String id) {
        if (id == null) {
            return null;
        }
        for (SessionNoticeChannel channel : values()) {
            if (channel.wireId.equals(id)) {
                return channel;
            }
        }
        return null;
    }
}
