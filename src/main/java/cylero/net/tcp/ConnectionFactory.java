/*
 * Builds TcpConnection objects by exchanging a serialized HandshakeMessage as the first frame.
 * createConnection is the dialing side: it connects, sends its handshake and waits for the peer's
 * reply. receiveConnection is the accepting side: it reads the handshake, answers with sender and
 * receiver swapped, and copies the handshake fields onto the connection. Both go through
 * validateConnection, which lowers the read timeout to one second, deserializes the frame through
 * HANDSHAKE_FILTER, and answers anything other than a well-formed handshake with an info message.
 * On success the read timeout is raised to STANDARD_TIMEOUT; every failure path returns null.
 */
package cylero.net.tcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.models.Messages.InfoMessage;
import cylero.models.Messages.InfoType;
import cylero.models.Messages.Message;
import cylero.presentation.shell.LocalNetworkInfo;

public class ConnectionFactory {

    /**
     * All three timeouts are in milliseconds; HANDSHAKE_TIMEOUT and STANDARD_TIMEOUT become the
     * socket read timeout, so a blocking receive throws SocketTimeoutException once they pass.
     */
    private static final int HANDSHAKE_TIMEOUT = 1000; // Milliseconds
    static final int STANDARD_TIMEOUT = 300000; // 5 minutes
    public static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * In ObjectInputFilter pattern syntax this allows classes under the cylero packages and the
     * java.base module and rejects every other class, so readObject fails with an IOException for
     * anything else.
     */
    static final ObjectInputFilter HANDSHAKE_FILTER =
            ObjectInputFilter.Config.createFilter("cylero.**;java.base/*;!*");

    /**
     * Returns a ready connection, or null if binding, connecting, sending or validating the reply
     * fails. The reply is only checked for being a HandshakeMessage with non-blank names; its
     * values are not copied onto the connection.
     */
    public static TcpConnection createConnection(InetAddress address, int port, String sender, String receiver, boolean isPrivate) {
        Socket socket = new Socket();
        try {
            InetAddress local = LocalNetworkInfo.bestLocalInet4Address();
            if (local != null) {
                // Port 0 lets the OS pick an ephemeral port; when no local address is found the
                // socket stays unbound and connect chooses the local side itself.
                socket.bind(new InetSocketAddress(local, 0));
            }
            // A connect that takes longer than five seconds throws SocketTimeoutException, which
            // is an IOException and lands in the catch below.
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            TcpConnection connection = new TcpConnection(socket);

            connection.setSender(sender);
            connection.setReceiver(receiver);
            connection.setPrivate(isPrivate);

            HandshakeMessage handshake = new HandshakeMessage(isPrivate, sender, receiver);
            // The handshake must be the first frame, because the accepting side's
            // validateConnection treats whatever arrives first as the handshake.
            connection.send(handshake.toByteArray());
            HandshakeMessage handshakeResponse = validateConnection(connection);
            if (handshakeResponse == null) {
                // Closing and returning here means the cleanup block below runs only after an
                // IOException.
                socket.close();
                return null;
            }

            // Restores the long read timeout after validateConnection set it to one second.
            connection.setTimeout(STANDARD_TIMEOUT);
            return connection;
        } catch (IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            // Reached only from the catch, to release a socket that may already be bound or
            // connected.
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.WARNING, null, ex);
        }
        return null;
    }

    /**
     * Works on an already accepted socket and returns null when validation fails. Example: an
     * incoming handshake with sender "a" and receiver "b" gets the reply sender "b", receiver "a",
     * while the connection stores sender "a" and receiver "b".
     */
    public static TcpConnection receiveConnection(Socket socket) {
        try {
            TcpConnection connection = new TcpConnection(socket);
            HandshakeMessage handshake = validateConnection(connection);
            if (handshake == null) {
                return null;
            }

            connection.send(handshake.createResponse().toByteArray());
            connection.setSender(handshake.getSender());
            connection.setReceiver(handshake.getReceiver());
            connection.setPrivate(handshake.isPrivate());

            connection.setTimeout(STANDARD_TIMEOUT);
            return connection;
        } catch (IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Returns the handshake only when the first frame is a HandshakeMessage with non-blank sender
     * and receiver; on every other outcome the peer gets a system info message, except when the
     * frame is itself a system info message.
     */
    private static HandshakeMessage validateConnection(TcpConnection connection) {
        try {
            // If no complete frame arrives within 1000 ms, receive throws SocketTimeoutException
            // and the rejection below is sent.
            connection.setTimeout(HANDSHAKE_TIMEOUT);
            byte[] bytes = connection.receive();

            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The filter must be installed before readObject so that classes outside the allowed
            // patterns are refused during deserialization.
            ois.setObjectInputFilter(HANDSHAKE_FILTER);
            Object object = ois.readObject();
            if (object instanceof Message message) {
                // The same raw bytes are parsed a second time so that a system info message is
                // recognised and ends the attempt without a reply.
                InfoMessage sysInfo = InfoMessage.parseSystemInfo(bytes);
                if (sysInfo != null) {
                    // A system info message instead of a handshake ends the attempt.
                    return null;
                }

                // Ensure handshake.
                if (message instanceof HandshakeMessage handshake) {
                    // validateHandshake has already sent its own rejection when it returns false,
                    // so control does not fall through to the generic one.
                    return validateHandshake(handshake, connection) ? handshake : null;
                }
            }

            // Reached when the object is not a Message, or is a Message of another type.
            InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_REJECTED, "The message was not from an allowed type.");
        } catch (SocketTimeoutException ex) {
            InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_REJECTED, "No handshake was received within the allowed time.");
        } catch (ClassNotFoundException | IOException ex) {
            Logger.getLogger(ConnectionFactory.class.getName()).log(Level.SEVERE, null, ex);
            // A class refused by the filter also arrives here, because the stream throws an
            // IOException subtype for it.
            InfoMessage.sendSystemInfo(connection, InfoType.INTERNAL_ERROR, "The server could not process the handshake.");
        }
        return null;
    }

    /**
     * Rejects null or blank names and reports the offending value. Example: sender "  " produces
     * "Invalid Sender:   ." and a null sender produces "Invalid Sender: null.".
     */
    private static boolean validateHandshake(HandshakeMessage handshake, TcpConnection connection) {
        String sender = handshake.getSender();
        String receiver = handshake.getReceiver();

        if (sender == null || sender.isBlank()) {
            InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_REJECTED, "Invalid Sender: " + sender + ".");
            return false;
        }

        if (receiver == null || receiver.isBlank()) {
            InfoMessage.sendSystemInfo(connection, InfoType.CONNECTION_REJECTED, "Invalid Receiver: " + receiver + ".");
            return false;
        }

        return true;
    }
}
