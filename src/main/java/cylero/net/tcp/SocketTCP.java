/*
 * TCP side of an instance. It listens on the instance's port and reads every connection, accepted
 * or opened here, on a thread of its own. On a public connection a session invite goes to the
 * connection manager and any other frame to the plugin manager; a private connection belongs to
 * the plugin named as its receiver, which gets its frames and learns when it closes. Connections
 * this side opens and private ones are kept in a TcpConnectionManager, which closes those of peers
 * that leave; accepted public connections are only read, since the peer that opened them reuses
 * them. close stops accepting and closes every connection.
 */
package cylero.net.tcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.control.ConnectionManager;
import cylero.control.plugins.PluginManager;
import cylero.models.Messages.InfoMessage;
import cylero.models.Messages.InfoType;
import cylero.models.Messages.Message;
import cylero.models.Messages.SessionInviteMessage;

/**
 * Accept loop for this instance's TCP port. Every accepted socket and every connection opened by
 * send or createPrivateConnection is read on its own daemon thread.
 */
public class SocketTCP extends Thread {

    private static final Logger LOGGER = Logger.getLogger(SocketTCP.class.getName());

    private final ConnectionManager connectionManager;
    private final PluginManager pluginManager;
    /**
     * Holds the public connections opened here and every private connection. It is registered as a
     * heartbeat peer listener for the lifetime of this object.
     */
    private final TcpConnectionManager connections = new TcpConnectionManager();
    /**
     * Accepted public connections, tracked only so that close can reach them. read removes each
     * one when it ends.
     */
    private final Set<TcpConnection> acceptedPublic = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    /**
     * Volatile because close runs on a different thread from the accept loop and must stop it.
     */
    private volatile boolean running = true;

    /**
     * If binding fails, the failure is logged and serverSocket is left null, so isAccepting is
     * false and run returns immediately. The peer listener is registered either way.
     */
    public SocketTCP(ConnectionManager connectionManager, PluginManager pluginManager) {
        super("cylero-tcp-accept");
        setDaemon(true);
        this.connectionManager = connectionManager;
        this.pluginManager = pluginManager;
        try {
            serverSocket = new ServerSocket();
            // SO_REUSEADDR only takes effect when it is set before bind, which is why the socket
            // is created unbound.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(connectionManager.getPort()));
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not listen on TCP port " + connectionManager.getPort(), ex);
            closeQuietly(serverSocket);
            serverSocket = null;
        }
        connectionManager.getHeartbeatManager().addPeerListener(connections);
    }

    public boolean isAccepting() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    @Override
    public void run() {
        // Ends when close clears running or the server socket closes. Closing the socket makes
        // accept throw, and the running check keeps that expected exception out of the log.
        while (running && isAccepting()) {
            try {
                Socket socket = serverSocket.accept();
                // Each connection is served on its own thread, so a slow handshake never holds up
                // the next accept.
                startThread(() -> serve(socket));
            } catch (IOException ex) {
                if (running) {
                    LOGGER.log(Level.WARNING, "TCP accept failed", ex);
                }
            }
        }
    }

    /**
     * Order matters: running is cleared first so the accept failure caused by closing the socket
     * is not logged, and the peer listener is removed before every kept connection is closed.
     */
    public void close() {
        running = false;
        closeQuietly(serverSocket);
        connectionManager.getHeartbeatManager().removePeerListener(connections);
        connections.closeAllConnections();
        // Iterates over a copy because read's finally block removes entries from the set
        // concurrently.
        for (TcpConnection connection : new ArrayList<>(acceptedPublic)) {
            connections.closeConnection(connection);
        }
    }

    /** Envia a mensagem pela conexão pública com o endereço, abrindo-a quando não há uma. */
    public boolean send(Message message, InetAddress address) {
        // Reuses an open public connection to the address, or opens a non-private one on this
        // instance's port using its instance id and identifier. A null from the factory returns
        // false. Serialization and write errors are logged and also return false.
        try {
            TcpConnection connection = connections.getPublicConnection(address);
            if (connection == null || connection.isClosed()) {
                connection = ConnectionFactory.createConnection(address, connectionManager.getPort(),
                        connectionManager.getHeartbeatManager().getInstanceId(),
                        connectionManager.getIdentifier(), false);
                if (connection == null) {
                    return false;
                }
                // A connection opened here is stored and read on a new thread, so replies on it
                // are dispatched like any other frame.
                keep(connection);
            }
            connection.send(message.toByteArray());
            return true;
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "TCP send to " + address + " failed", ex);
            return false;
        }
    }

    public boolean hasOpenPublicConnection(InetAddress address) {
        TcpConnection connection = connections.getPublicConnection(address);
        return connection != null && !connection.isClosed();
    }

    public TcpConnection createPrivateConnection(InetAddress address, String senderId, String receiverId) {
        // The factory result is returned as is, null included. Only a non-null connection is
        // stored and read.
        TcpConnection connection = ConnectionFactory.createConnection(
                address, connectionManager.getPort(), senderId, receiverId, true);
        if (connection != null) {
            keep(connection);
        }
        return connection;
    }

    private void serve(Socket socket) {
        // A failed handshake yields null and the raw socket is closed. An accepted public
        // connection is read on this serving thread itself.
        TcpConnection connection = ConnectionFactory.receiveConnection(socket);
        if (connection == null) {
            closeQuietly(socket);
            return;
        }
        if (!connection.isPrivate()) {
            acceptedPublic.add(connection);
            read(connection);
            return;
        }
        connections.addPrivateConnection(connection);
        // A private connection must be claimed by the plugin named as its receiver. If no plugin
        // claims it, the peer is told RECEIVER_NOT_FOUND and the connection is closed without
        // being read.
        if (!pluginManager.handleConnection(connection, connection.getReceiver())) {
            InfoMessage.sendSystemInfo(connection, InfoType.RECEIVER_NOT_FOUND,
                    "No plugin " + connection.getReceiver() + " on this instance.");
            connections.closeConnection(connection);
            return;
        }
        read(connection);
    }

    private void keep(TcpConnection connection) {
        if (connection.isPrivate()) {
            connections.addPrivateConnection(connection);
        } else {
            connections.addPublicConnection(connection);
        }
        startThread(() -> read(connection));
    }

    /** Reads frames until the connection closes, fails or stays idle past its timeout. */
    private void read(TcpConnection connection) {
        // A read timeout ends the loop only when hasTimedOut reports true; otherwise it simply
        // retries the receive.
        try {
            while (!connection.isClosed()) {
                byte[] frame;
                try {
                    frame = connection.receive();
                } catch (SocketTimeoutException ex) {
                    if (connection.hasTimedOut()) {
                        break;
                    }
                    continue;
                }
                // Private frames go to the plugin manager together with their connection. A public
                // frame is decoded here only to recognise a session invite; every other frame,
                // including one that fails to decode, goes to handleMessage as raw bytes.
                if (connection.isPrivate()) {
                    pluginManager.handleMessageFromConnection(connection, frame);
                } else if (readCoreMessage(frame) instanceof SessionInviteMessage invite) {
                    connectionManager.receiveSessionInvite(invite);
                } else {
                    pluginManager.handleMessage(frame);
                }
            }
        } catch (IOException ex) {
            // The peer closed the connection, or this side did.
        } finally {
            // Runs on every exit path: the connection is forgotten and closed, and for a private
            // connection its plugin is told it ended.
            acceptedPublic.remove(connection);
            connections.closeConnection(connection);
            if (connection.isPrivate()) {
                pluginManager.handleDisconnection(connection, connection.getReceiver());
            }
        }
    }

    /**
     * Decodes with the handshake object filter and the default class resolution. Any read failure
     * returns null, which the instanceof test in read treats as "not an invite".
     */
    private static Object readCoreMessage(byte[] frame) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(frame))) {
            in.setObjectInputFilter(ConnectionFactory.HANDSHAKE_FILTER);
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            return null;
        }
    }

    private static void startThread(Runnable task) {
        Thread thread = new Thread(task, "cylero-tcp-connection");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Close failures are logged at FINE and swallowed, so shutdown continues past a socket that is
     * already broken.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Error closing TCP socket", ex);
        }
    }
}
