/*
 * Tells whether a session notice targets everyone or one peer.
 */
package cylero.application.session;

public enum SessionNoticeScope {
    BROADCAST,
    DIRECT
}
