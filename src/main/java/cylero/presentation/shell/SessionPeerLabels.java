/*
 * Turns a session peer's IPv4 address into a label for tabs and the session banner.
 * resolveDisplayName tries four sources in order. First, a hint name that differs from the IP.
 * Second, a matching non-broadcast view from the presence service. Third, the local user's own
 * label when the address is local. Last, the normalized IP itself. sessionBannerHtml then combines
 * the chosen label with the IP in a small HTML fragment, escaping both.
 */
package cylero.presentation.shell;

import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;

/**
 * Resolve nomes de exibição de abas/banner a partir do IP, usando o
 * mapa de presença do introdutor (evita abas como "Sessão: 192.168.1.12").
 */
public final class SessionPeerLabels {

	private SessionPeerLabels() {}

	/**
	 * Nome amigável para um peer em sessão (inbound/outbound).
	 *
	 * @param connectionManager mesmo runtime do introdutor
	 * @param ip IP IPv4 do peer da sessão
	 * @param hintName nome vindo no convite ou evento TCP (pode ser só o IP)
	 */
	public static String resolveDisplayName(ConnectionManager connectionManager,
											String ip, String hintName) {
		// With no IP there is nothing to match, so the hint is returned when it has text,
		// otherwise an empty string.
		if (ip == null || ip.isBlank()) {
			return hintName != null && !hintName.isBlank() ? hintName : "";
		}
		String trimmedIp = PeerIpv4.normalize(ip);
		// A hint that is only the IP carries no name and falls through to the presence lookup. Any
		// other hint wins at once, so a name from the invitation is never replaced by presence
		// data.
		if (hintName != null && !hintName.isBlank()
				&& !hintName.trim().equals(trimmedIp)) {
			return hintName.trim();
		}
		for (UserPeerView view : connectionManager.getPresenceService().listPeerViews()) {
			// Broadcast-target views do not stand for a single peer and are never matched.
			if (view.isBroadcastTarget()) {
				continue;
			}
			// The self view matches any local address, not only the address stored in the view.
			if (view.isSelf() && isLocalIp(trimmedIp)) {
				return selfLabel(connectionManager);
			}
			String peerIp = view.getInetAddress().map(PeerIpv4::fromInetAddress).orElse("");
			if (peerIp.equals(trimmedIp)) {
				String name = view.getDisplayName();
				// A blank display name, or one that is just the IP, does not count as a name. A
				// non-self match then keeps scanning the remaining views.
				if (name != null && !name.isBlank() && !name.equals(trimmedIp)) {
					return name;
				}
				if (view.isSelf()) {
					return selfLabel(connectionManager);
				}
			}
		}
		// Reached only when no view gave a name; a local address still shows as the user rather
		// than as a bare IP.
		if (isLocalIp(trimmedIp)) {
			return selfLabel(connectionManager);
		}
		return trimmedIp;
	}

	/** Alias de resolveDisplayName para o título de aba. */
	public static String tabTitle(ConnectionManager connectionManager, String ip, String hintName) {
		return resolveDisplayName(connectionManager, ip, hintName);
	}

	/** HTML curto para o banner "Sessão: nome" (com o IP). */
	public static String sessionBannerHtml(String displayName, String ip) {
		String safeIp = ip != null ? ip.trim() : "";
		String who = displayName != null && !displayName.isBlank()
				? displayName.trim() : safeIp;
		if (safeIp.isEmpty()) {
			return "<html><b>Sessão:</b> " + escape(who) + "</html>";
		}
		if (who.equals(safeIp)) {
			return "<html><b>Sessão:</b> IP " + escape(safeIp) + "</html>";
		}
		return "<html><b>Sessão:</b> " + escape(who)
				+ " · IP " + escape(safeIp) + "</html>";
	}

	private static String selfLabel(ConnectionManager connectionManager) {
		// Uses the configured user name with a " (você)" suffix, or "Você" when the name is null
		// or blank.
		String name = connectionManager.getUserName();
		if (name != null && !name.isBlank()) {
			return name + " (você)";
		}
		return "Você";
	}

	private static boolean isLocalIp(String ip) {
		return LocalNetworkInfo.isLocalIpv4(ip);
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		// The ampersand is replaced first so that the ampersand inside the "&lt;" added next is
		// not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
