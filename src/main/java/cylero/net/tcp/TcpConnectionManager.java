/*
 * Indexes live TCP connections by remote address: at most one public connection per address, and
 * any number of private ones in a per-address list. Connections can be closed singly, per address
 * or all at once, and some overloads first send a CONNECTION_CLOSED info message carrying a
 * reason. As a PeerListener it closes the connections of every address missing from the latest
 * peer list.
 */
package cylero.net.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import cylero.control.PeerListener;
import cylero.models.Messages.InfoMessage;
import cylero.models.Messages.InfoType;
import cylero.models.User;

/**
 * Mantém as conexões TCP (públicas 1-a-1 e privadas por lista) e, via
 * {@link cylero.control.PeerListener}, fecha as de peers que saíram.
 */
class TcpConnectionManager implements PeerListener {

    private final Logger logger;

    private final Map<InetAddress, TcpConnection> publicConnections = new ConcurrentHashMap<>();
    /**
     * The lists are plain ArrayLists; every change to them is made while holding the list's own
     * monitor.
     */
    private final Map<InetAddress, List<TcpConnection>> privateConnections = new ConcurrentHashMap<>();

    public TcpConnectionManager() {
        this.logger = Logger.getLogger(this.getClass().getName());
    }

    public TcpConnection getPublicConnection(InetAddress address) {
        return publicConnections.get(address);
    }

    public void addPrivateConnection(TcpConnection connection) {
        // computeIfAbsent creates the list for a new address atomically, so two private
        // connections from the same address end up in one list of size 2.
        List<TcpConnection> connections = privateConnections.computeIfAbsent(connection.getAddress(), e -> new ArrayList<>());
        synchronized (connections) {
            connections.add(connection);
        }
    }

    public void addPublicConnection(TcpConnection connection) {
        // put replaces any earlier connection for the address, and that one is closed. Its
        // conditional map removal inside closeConnection is then a no-op, because the map already
        // holds the new connection.
        TcpConnection oldConnection = publicConnections.put(connection.getAddress(), connection);
        if (oldConnection != null && oldConnection != connection) {
            closeConnection(oldConnection);
        }
    }

    public void closeConnection(TcpConnection connection, String reason) {
        InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_CLOSED, reason);
        closeConnection(connection);
    }

    /**
     * Removes the connection from the map that matches its private flag, then closes the socket if
     * it is still open; null is ignored.
     */
    public void closeConnection(TcpConnection connection) {
        if (connection == null) {
            return;
        }

        if (connection.isPrivate()) {
            List<TcpConnection> connections = privateConnections.get(connection.getAddress());
            if (connections != null) {
                synchronized (connections) {
                    connections.remove(connection);
                    if (connections.isEmpty()) {
                        // Two-argument remove drops the entry only if the map still holds this
                        // same list object.
                        privateConnections.remove(connection.getAddress(), connections);
                    }
                }
            }
        } else {
            // Conditional remove, so a newer public connection registered for the same address is
            // kept.
            publicConnections.remove(connection.getAddress(), connection);
        }

        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error closing TCP connection", ex);
        }
    }

    /**
     * Only the private connections receive the reason; the public connection for the address is
     * closed without a notice.
     */
    public void closeByAddress(InetAddress address, String reason) {
        List<TcpConnection> connections = privateConnections.get(address);
        if (connections != null) {
            synchronized (connections) {
                for (TcpConnection connection : connections) {
                    InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_CLOSED, reason);
                }
            }
        }
        closeByAddress(address);
    }

    /**
     * Entries are removed from the maps before the sockets are closed, so lookups no longer return
     * them. An IOException is logged and the loop moves on to the next connection.
     */
    public void closeByAddress(InetAddress address) {
        TcpConnection publicConnection = publicConnections.remove(address);
        if (publicConnection != null) {
            try {
                publicConnection.close();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Error closing TCP connection", ex);
            }
        }

        List<TcpConnection> connections = privateConnections.remove(address);
        if (connections != null) {
            synchronized (connections) {
                for (TcpConnection connection : connections) {
                    try {
                        connection.close();
                    } catch (IOException ex) {
                        logger.log(Level.SEVERE, "Error closing TCP connection", ex);
                    }
                }

                // Empties the detached list, so any code still holding a reference to it sees no
                // connections.
                connections.clear();
            }
        }
    }

    /**
     * Notices go only to private connections, sent over copies of the lists, before everything is
     * closed.
     */
    public void closeAllConnections(String reason) {
        synchronized (privateConnections) {
            for (List<TcpConnection> connections : new ArrayList<>(privateConnections.values())) {
                for (TcpConnection connection : new ArrayList<>(connections)) {
                    InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_CLOSED, reason);
                }
            }
        }
        closeAllConnections();
    }

    /**
     * Iterates over snapshots because closeConnection removes entries from the same maps and
     * lists. Both maps are cleared afterwards, dropping any entry that closeConnection did not
     * remove.
     */
    public void closeAllConnections() {
        for (TcpConnection connection : new ArrayList<>(publicConnections.values())) {
            closeConnection(connection);
        }

        synchronized (privateConnections) {
            for (List<TcpConnection> connectionsList : new ArrayList<>(privateConnections.values())) {
                for (TcpConnection connection : new ArrayList<>(connectionsList)) {
                    closeConnection(connection);
                }
            }

            privateConnections.clear();
        }

        publicConnections.clear();
    }

    /** Fecha sockets cujo peer saiu da lista ativa. */
    @Override
    public void onPeersChanged(List<User> peers) {
        // Example: peers at A and B with open connections to A and C leaves A untouched and closes
        // everything for C.
        Set<InetAddress> activePeers = peers.stream().map(User::getAddress).collect(Collectors.toSet());

        // Iterators of ConcurrentHashMap key sets tolerate removals made by closeByAddress during
        // the loop. A repeated call for an address already removed finds nothing to close.
        for (InetAddress address : publicConnections.keySet()) {
            if (!activePeers.contains(address)) {
                closeByAddress(address);
            }
        }
        for (InetAddress address : privateConnections.keySet()) {
            if (!activePeers.contains(address)) {
                closeByAddress(address);
            }
        }
    }

}
