/*
 * Sends one outgoing message either to a single peer address or to everyone over the chosen
 * transport, and reports how many sends succeeded. send branches on the target type. A broadcast
 * over multicast makes one group send. A broadcast over UDP unicast or TCP collects the online
 * peers from the presence service and sends a separate copy to each through sendToOne. All actual
 * I/O is delegated to ConnectionManager.
 */
package cylero.application.messaging;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;

/**
 * Application layer: maps {@link TransportMode} to {@link ConnectionManager} without leaking UI types.
 */
public final class MessageDispatcher {

    private MessageDispatcher() {
    }

    /**
     * Entrega a mensagem a um ou vários pares conforme {@code target}.
     *
     * @return quantidade de envios bem-sucedidos
     */
    public static int send(ConnectionManager connectionManager,
                           Message message,
                           SendTarget target,
                           TransportMode mode) {
        if (target instanceof SendTarget.BroadcastAll) {
            return sendToAll(connectionManager, message, mode);
        }
        if (target instanceof SendTarget.SinglePeer single) {
            return sendToOne(connectionManager, message, mode, single.address()) ? 1 : 0;
        }
        // Reached only for a null target, since SendTarget permits just these two records.
        return 0;
    }

    private static int sendToAll(ConnectionManager connectionManager, Message message, TransportMode mode) {
        if (mode == TransportMode.MULTICAST_UDP) {
            // One multicast send reaches the group, so it counts as 1 however many peers are
            // online.
            return connectionManager.sendUdpMulticast(message) ? 1 : 0;
        }
        List<InetAddress> peers = onlinePeerAddresses(connectionManager);
        int sent = 0;
        for (InetAddress address : peers) {
            if (sendToOne(connectionManager, message, mode, address)) {
                sent++;
            }
        }
        // Example: three online peers over TCP with one failed send gives 2.
        return sent;
    }

    private static boolean sendToOne(ConnectionManager connectionManager,
                                     Message message,
                                     TransportMode mode,
                                     InetAddress address) {
        // A single-peer target built with a null address ends here and counts as a failure.
        if (address == null) {
            return false;
        }
        return switch (mode) {
            // Multicast ignores the address and goes to the group even for a single-peer target.
            case MULTICAST_UDP -> connectionManager.sendUdpMulticast(message);
            case UNICAST_UDP -> connectionManager.sendUdpUnicast(message, address);
            case TCP -> connectionManager.sendTcp(message, address);
        };
    }

    /**
     * Excludes the broadcast pseudo-entry and this instance, and silently skips peers whose view
     * has no address.
     */
    static List<InetAddress> onlinePeerAddresses(ConnectionManager connectionManager) {
        List<InetAddress> addresses = new ArrayList<>();
        for (UserPeerView view : connectionManager.getPresenceService().listPeerViews()) {
            if (view.isBroadcastTarget()) {
                continue;
            }
            if (view.isSelf()) {
                continue;
            }
            view.getInetAddress().ifPresent(addresses::add);
        }
        return addresses;
    }
}
