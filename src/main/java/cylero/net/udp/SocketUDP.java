package cylero.net.udp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import cylero.control.ConnectionManager;
import cylero.control.plugins.PluginManager;
import cylero.models.Messages.GoodbyeMessage;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.Messages.Message;
import cylero.models.Messages.SessionInviteMessage;
import cylero.presentation.shell.LocalNetworkInfo;

public class SocketUDP extends Thread {

    private MulticastSocket multicastSocket;
    private InetAddress address;
    private NetworkInterface multicastInterface;
    private final ConnectionManager connectionManager;
    private final PluginManager pluginManager;
    /**
     * Checked by the receive loop; close clears it before closing the socket, so the receive
     * failure that follows ends the loop quietly.
     */
    private volatile boolean running = true;
    /**
     * Set only after a successful join in the constructor, and reset by close.
     */
    private volatile boolean joined;

    public static final String INET_ADDR = "224.0.0.3";

    /**
     * Accepts classes in cylero packages and their subpackages, and classes directly in java.lang,
     * java.util, java.net and java.time; the trailing !* rejects every other class during
     * deserialization.
     */
    private static final ObjectInputFilter CORE_MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "cylero.**;java.lang.*;java.util.*;java.net.*;java.time.*;!*");

    public SocketUDP(ConnectionManager connectionManager, PluginManager pluginManager) {
        this.connectionManager = connectionManager;
        this.pluginManager = pluginManager;
        try {
            address = InetAddress.getByName(INET_ADDR);

            int port = connectionManager.getPort();
            // Created unbound so that address reuse can be enabled before bind, letting other
            // sockets bind the same port.
            multicastSocket = new MulticastSocket(null);
            multicastSocket.setReuseAddress(true);
            multicastSocket.bind(new InetSocketAddress(port));
            multicastSocket.setSendBufferSize(256000);
            multicastSocket.setReceiveBufferSize(256000);
            multicastSocket.setTimeToLive(connectionManager.getMulticastTtl());
            // With a preferred interface, both sending and group membership are tied to it;
            // otherwise the join uses the system default interface.
            multicastInterface = LocalNetworkInfo.preferredNetworkInterface();
            if (multicastInterface != null) {
                multicastSocket.setNetworkInterface(multicastInterface);
                multicastSocket.joinGroup(new InetSocketAddress(address, port), multicastInterface);
            } else {
                multicastSocket.joinGroup(address);
            }
            // Reached only when every step above succeeded; any caught exception leaves joined
            // false, so isJoined reports false, and the socket may still be null if the failure
            // came before it was created.
            joined = true;
        } catch (UnknownHostException ex) {
            System.getLogger(SocketUDP.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
        } catch (IOException ex) {
            System.out.println("There is no socket connection. Sorry.");
            System.out.println(ex);
        }
    }

    public void sendMulticast(Message msg) throws IOException {
        send(msg.toByteArray(), address);
    }

    public void sendUnicast(Message msg, InetAddress destinationAddress) throws IOException {
        send(msg.toByteArray(), destinationAddress);
    }

    private void send(byte[] msg, InetAddress destinationAddress) throws IOException {
        // Unicast and multicast packets both target the connection manager's port, the same port
        // this socket is bound to.
        DatagramPacket msgPacket = new DatagramPacket(msg, msg.length, destinationAddress, connectionManager.getPort());
        multicastSocket.send(msgPacket);
    }

    public boolean isJoined() {
        return joined && multicastSocket != null && !multicastSocket.isClosed();
    }

    public void close() {
        // The flags are cleared first so that a receive blocked in the loop, which fails once the
        // socket closes, returns instead of rethrowing.
        running = false;
        joined = false;
        if (multicastSocket != null) {
            try {
                int port = connectionManager.getPort();
                if (multicastInterface != null) {
                    multicastSocket.leaveGroup(new InetSocketAddress(address, port), multicastInterface);
                } else {
                    multicastSocket.leaveGroup(address);
                }
            } catch (IOException ex) {
                System.out.println(ex);
            }
            multicastSocket.close();
        }
    }

    public void receive() throws UnknownHostException, IOException, ClassNotFoundException {
        // One buffer is reused for every packet; getData returns this whole array, so both
        // handlers get all 256000 bytes rather than just the received length.
        byte[] buf = new byte[256000];
        while (running) {
            DatagramPacket msgPacket = new DatagramPacket(buf, buf.length);
            try {
                multicastSocket.receive(msgPacket);
            } catch (IOException ex) {
                // A failure after close is the expected way out of the loop; any other I/O error
                // propagates to run, which logs it and ends the thread.
                if (!running) {
                    return;
                }
                throw ex;
            }
            Object coreMessage = tryParseCoreUdpMessage(msgPacket.getData());
            if (coreMessage instanceof HeartbeatMessage heartbeat) {
                connectionManager.receiveHeartbeat(heartbeat, msgPacket.getAddress());
            } else if (coreMessage instanceof GoodbyeMessage goodbye) {
                connectionManager.receiveGoodbye(goodbye);
            } else if (coreMessage instanceof SessionInviteMessage invite) {
                connectionManager.receiveSessionInvite(invite);
            } else {
                pluginManager.handleMessage(msgPacket.getData());
            }
        }
    }

    /**
     * Returns the object only when the first one in the data is one of the three core types. Other
     * types, data that fails to deserialize, or a class the filter rejects all yield null, so the
     * caller passes the bytes to plugins.
     */
    private Object tryParseCoreUdpMessage(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            ois.setObjectInputFilter(CORE_MESSAGE_FILTER);
            Object obj = ois.readObject();
            if (obj instanceof HeartbeatMessage || obj instanceof GoodbyeMessage || obj instanceof SessionInviteMessage) {
                return obj;
            }
            return null;
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            return null;
        }
    }

    @Override
    public void run() {
        try {
            receive();
        } catch (IOException | ClassNotFoundException ex) {
            Logger.getLogger(SocketUDP.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
