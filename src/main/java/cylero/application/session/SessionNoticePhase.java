/*
 * Lists the two phases of a session notice: start and end.
 */
package cylero.application.session;

public enum SessionNoticePhase {
    START,
    END
}
