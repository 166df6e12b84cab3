/*
 * Decides whether a message came from the local user: the trimmed sender name must equal the
 * ConnectionManager's current name exactly, and the sender IP, after PeerIpv4.normalize, must pass
 * LocalNetworkInfo.isLocalIpv4.
 */
package cylero.presentation.shell;

import cylero.control.ConnectionManager;

/**
 * Detecta envios do próprio usuário atual.
 */
public final class LocalUserIdentity {

    private LocalUserIdentity() {
    }

    /**
     * Nome e IP do emissor precisam corresponder ao usuário local.
     */
    public static boolean isLocalSender(ConnectionManager connectionManager, String senderName, String senderIp) {
        if (connectionManager == null || senderName == null) {
            return false;
        }
        String localName = connectionManager.getUserName();
        // The comparison is case-sensitive, and only the sender's name is trimmed.
        if (localName == null || !localName.equals(senderName.trim())) {
            return false;
        }
        if (senderIp == null || senderIp.isBlank()) {
            return false;
        }
        return LocalNetworkInfo.isLocalIpv4(canonicalIpv4(senderIp));
    }

    private static String canonicalIpv4(String ip) {
        try {
            return PeerIpv4.normalize(ip);
        } catch (Exception ex) {
            return ip.trim();
        }
    }
}
