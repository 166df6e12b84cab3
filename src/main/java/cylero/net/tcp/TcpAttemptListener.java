package cylero.net.tcp;

/**
 * Callback para acompanhar tentativas de conexão TCP.
 */
public interface TcpAttemptListener {

    /** Tentativa iniciada para o endereço informado. */
    void onConnecting(String address);

    /**
     * Conexão estabelecida com sucesso.
     *
     * @param connection handle da nova sessão TCP
     */
    void onSuccess(TcpConnection connection);

    /**
     * Falha ao conectar.
     *
     * @param reason mensagem amigável (IP/porta, firewall etc.)
     */
    void onFailure(String reason);
}
