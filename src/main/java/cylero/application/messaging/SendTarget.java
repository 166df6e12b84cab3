/*
 * Describes who an outgoing message goes to; being sealed lets MessageDispatcher.send cover every
 * case with two instanceof checks, and the factories return the interface type.
 */
package cylero.application.messaging;

import java.net.InetAddress;

/**
 * Application layer: quem recebe uma mensagem de saída.
 */
public sealed interface SendTarget permits SendTarget.BroadcastAll, SendTarget.SinglePeer {

    record BroadcastAll() implements SendTarget {
    }

    record SinglePeer(InetAddress address) implements SendTarget {
    }

    static SendTarget broadcastAll() {
        return new BroadcastAll();
    }

    static SendTarget singlePeer(InetAddress address) {
        return new SinglePeer(address);
    }
}
