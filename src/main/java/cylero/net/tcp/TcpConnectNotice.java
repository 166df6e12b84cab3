package cylero.net.tcp;

/**
 * Mensagens curtas de status de conexão TCP.
 */
public final class TcpConnectNotice {

    private TcpConnectNotice() {
    }

    /** Evita "Conectando…" por cima de uma conexão já estabelecida. */
    public static boolean shouldShowConnecting(boolean hasLiveSocket) {
        return !hasLiveSocket;
    }

    public static String failureMessage(String endpoint) {
        return "Não foi possível conectar em " + endpoint
                + ". Verifique se o outro Cylero está aberto nessa porta e se o firewall libera TCP.";
    }
}
