/*
 * Names the three outgoing transports, each with a short tag used both as its label and its string
 * form, and a longer Portuguese description that depends on whether the message goes to the whole
 * room.
 */
package cylero.application.messaging;

/**
 * Application layer: outbound transport choice (UDP multicast, UDP unicast, or TCP).
 */
public enum TransportMode {
    MULTICAST_UDP("UDP multicast"),
    UNICAST_UDP("UDP unicast"),
    TCP("TCP");

    private final String transcriptTag;

    TransportMode(String transcriptTag) {
        this.transcriptTag = transcriptTag;
    }

    public String getLabel() {
        return transcriptTag;
    }

    public String describeForUi(boolean everyoneInRoom) {
        return switch (this) {
            // Example: UNICAST_UDP with everyoneInRoom true describes one copy per person; with
            // false, a direct send to the person's IP.
            case MULTICAST_UDP -> everyoneInRoom
                    ? "Todo mundo na sala de uma vez (UDP multicast)"
                    : "Para todos de uma vez (UDP multicast)";
            case UNICAST_UDP -> everyoneInRoom
                    ? "Uma cópia para cada pessoa na sala (UDP unicast)"
                    : "Direto para o IP da pessoa (UDP unicast)";
            case TCP -> everyoneInRoom
                    ? "Uma cópia por conexão para cada pessoa na sala (TCP)"
                    : "Direto para o IP por conexão (TCP)";
        };
    }

    @Override
    public String toString() {
        return transcriptTag;
    }
}
