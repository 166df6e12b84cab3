/*
 * Enumerates the kinds of session an invite can ask the receiver to open.
 */
package cylero.application.invites;

/**
 * Tipo de convite de sessão.
 */
public enum SessionInviteKind {
    CHAT,
    SCREEN,
    PING,
    CUSTOM
}
