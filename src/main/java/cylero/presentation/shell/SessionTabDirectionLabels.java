/*
 * Builds short session tab titles from a display name. It appends an up arrow for the side that
 * sent the invitation and a down arrow for the side that received it. A blank name becomes "?".
 */
package cylero.presentation.shell;

/** Títulos curtos das abas de sessão: indicador ↑/↓ ao lado do nome. */
public final class SessionTabDirectionLabels {

	private SessionTabDirectionLabels() {}

	/** Aba do lado que enviou o convite. */
	public static String outboundTitle(String displayName) {
		String base = displayName != null && !displayName.isBlank() ? displayName.trim() : "?";
		return base + " \u2191";
	}

	/** Aba do lado que recebeu o convite. */
	public static String inboundTitle(String displayName) {
		String base = displayName != null && !displayName.isBlank() ? displayName.trim() : "?";
		return base + " \u2193";
	}
}
