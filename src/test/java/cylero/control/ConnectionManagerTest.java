/*
 * Presence, invites and TCP through a real ConnectionManager on loopback (run inside
 * ../shared/netns-run): heartbeats and goodbyes sent to its port, also while it is being built,
 * invites over UDP and TCP, private plugin connections and the goodbye sent on shutdown.
 */
package cylero.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cylero.application.invites.SessionInviteKind;
import cylero.application.presence.UserPeerView;
import cylero.control.plugins.PluginManager;
import cylero.models.Messages.GoodbyeMessage;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.Messages.Message;
import cylero.models.Messages.SessionInviteMessage;
import cylero.models.User;
import cylero.net.tcp.TcpAttemptListener;
import cylero.net.tcp.TcpConnectNotice;
import cylero.net.tcp.TcpConnection;
import cylero.net.udp.SocketUDP;
import cylero.testsupport.RecordingPlugin;
import cylero.testsupport.TestPlugins;

class ConnectionManagerTest {

    /**
     * Every test binds to or sends to this one fixed port, so each manager must be shut down
     * before the next is built on it; the AfterEach and the explicit shutdowns make sure of that.
     */
    private static final int PORT = 47110;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh PluginManager, which
     * start() hands to the manager it builds.
     */
    private final PluginManager pluginManager = new PluginManager();
    /**
     * Holds the manager most recently built by start(), so the AfterEach shuts down the last one
     * even when an assertion fails midway.
     */
    private ConnectionManager manager;

    @AfterEach
    void shutDown() {
        if (manager != null) {
            manager.shutdownGracefully();
        }
    }

    /**
     * start() must run before inviteFrom or any use of the field, since those read the instance
     * stored here.
     */
    private ConnectionManager start() {
        manager = new ConnectionManager("Ana", pluginManager, PORT);
        return manager;
    }

    /**
     * The message is serialized with toByteArray and sent as one unicast datagram from an
     * ephemeral port straight to the manager's port on loopback.
     */
    private static void sendUdp(Message message) throws Exception {
        byte[] bytes = message.toByteArray();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, PORT));
        }
    }

    /**
     * Polls every 20 ms for up to 5000 ms, then evaluates the condition once more inside
     * assertTrue, so a timeout fails the test instead of returning quietly.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * For fromId "peer-udp" this builds invite id "invite-peer-udp", sent as "Bia", addressed to
     * this manager's own instance id and to the recording plugin as a CHAT invite.
     */
    private SessionInviteMessage inviteFrom(String fromId) {
        return new SessionInviteMessage("invite-" + fromId, fromId, "Bia",
                manager.getHeartbeatManager().getInstanceId(), RecordingPlugin.ID, SessionInviteKind.CHAT, "");
    }

    @Test
    void heartbeatsListAPeerUntilItsGoodbyeAndOwnHeartbeatsAreIgnored() throws Exception {
        start();
        BlockingQueue<List<User>> changes = new LinkedBlockingQueue<>();
        manager.addPeerListener(changes::add);
        // Blocks until the listener gets its first list before any datagram is sent, so the later
        // polls only see changes caused by the datagrams below.
        changes.take();

        // A heartbeat carrying the manager's own instance id goes out first; the next change must
        // name only Bia, which shows that this heartbeat added no peer.
        sendUdp(new HeartbeatMessage("Ignorado", manager.getHeartbeatManager().getInstanceId()));
        sendUdp(new HeartbeatMessage("Bia", "peer-b"));
        List<User> heard = changes.poll(5, TimeUnit.SECONDS);
        assertNotNull(heard);
        assertEquals("Bia", heard.get(0).getUserName());
        List<UserPeerView> views = manager.getPresenceService().listPeerViews();
        assertEquals(List.of("Todos", "Bia"), views.stream().map(UserPeerView::getDisplayName).toList());

        sendUdp(new GoodbyeMessage("Bia", "peer-b"));
        assertEquals(List.of(), changes.poll(5, TimeUnit.SECONDS));
        assertEquals(1, manager.getPresenceService().listPeerViews().size());
    }

    @Test
    void heartbeatsArrivingWhileTheManagerIsBuiltAreHeard() throws Exception {
        // The heartbeats go to the multicast group address on PORT, not to loopback, and are sent
        // back to back with no pause so some arrive while each manager is still being built.
        InetAddress group = InetAddress.getByName(SocketUDP.INET_ADDR);
        byte[] bytes = new HeartbeatMessage("Bia", "peer-b").toByteArray();
        AtomicBoolean sending = new AtomicBoolean(true);
        // The sender loops until the flag is cleared; an IOException is rethrown unchecked, which
        // only ends this thread.
        Thread sender = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                while (sending.get()) {
                    socket.send(new DatagramPacket(bytes, bytes.length, group, PORT));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        sender.start();
        try {
            // The race is narrow, so the manager is built several times while heartbeats arrive.
            for (int round = 0; round < 5; round++) {
                start();
                await(() -> manager.getPresenceService().listPeerViews().size() == 2);
                // Each round shuts its manager down so the next start() can bind the port again;
                // the AfterEach shuts down the last one a second time.
                manager.shutdownGracefully();
            }
        } finally {
            // Clearing the flag and joining in finally keeps the sender thread from outliving the
            // test, even when an await fails.
            sending.set(false);
            sender.join();
        }
    }

    @Test
    void invitesArriveOverUdpAndTcp() throws Exception {
        start();
        // The heartbeat comes first so peer-udp is listed and has a view at index 1 that can show
        // the notification count.
        sendUdp(new HeartbeatMessage("Bia", "peer-udp"));
        sendUdp(inviteFrom("peer-udp"));
        await(() -> manager.getInviteInboxService().getNotificationCount("peer-udp") == 1);
        await(() -> manager.getPresenceService().listPeerViews().get(1).getNotificationCount() == 1);

        // sendTcp to loopback reaches this same manager's listener; the inbox counts the invite
        // from peer-tcp even though peer-tcp never sent a heartbeat.
        assertTrue(manager.sendTcp(inviteFrom("peer-tcp"), LOOPBACK));
        await(() -> manager.getInviteInboxService().getNotificationCount("peer-tcp") == 1);
    }

    @Test
    void privateConnectionCarriesBytesToItsPluginUntilClosed() throws Exception {
        TestPlugins.installRecordingJar();
        start();
        // Plugins are loaded after start() because loading needs the manager; the JAR was written
        // into the plugins folder beforehand.
        pluginManager.loadPlugins(manager, plugin -> null);
        // The lookup is by ID because the JAR also loads the AllTypes subclass, which is a
        // RecordingPlugin too.
        RecordingPlugin plugin = (RecordingPlugin) pluginManager.getLoadedPlugins().stream()
                .filter(p -> p.getIdentifier().equals(RecordingPlugin.ID)).findFirst().orElseThrow();

        // The connection goes to this same manager over loopback, which hands it to the plugin
        // named by the ID, so the plugin's events arrive in the order private, bytes, closed.
        TcpConnection connection = manager.connectPluginTcp(LOOPBACK, "sender", RecordingPlugin.ID);
        assertNotNull(connection);
        assertEquals("private", plugin.events.poll(5, TimeUnit.SECONDS));
        connection.send("oi".getBytes());
        assertEquals("bytes:oi", plugin.events.poll(5, TimeUnit.SECONDS));

        // Shutting the manager down closes the open private connection, which reaches the plugin
        // as a "closed" event.
        manager.shutdownGracefully();
        assertEquals("closed", plugin.events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void privateConnectionToAnUnknownPluginIsClosed() throws Exception {
        start();
        // No plugin loaded here has the identifier "nobody", so the connection opens and is then
        // closed by the receiving side; await waits for that.
        TcpConnection connection = manager.connectPluginTcp(LOOPBACK, "sender", "nobody");
        assertNotNull(connection);
        await(connection::isClosed);
    }

    @Test
    void connectingWithoutAListeningSocketReportsTheFailure() throws Exception {
        start();
        // A second instance on the same port cannot listen, so it has nowhere to connect from.
        ConnectionManager blocked = new ConnectionManager("Bia", new PluginManager(), PORT);
        CompletableFuture<String> failure = new CompletableFuture<>();
        try {
            // The listener completes the future with the reason on failure and with null on
            // success, so an unexpected success fails the assertEquals below instead of timing
            // out.
            blocked.connectPluginTcpAsync("127.0.0.1", "sender", RecordingPlugin.ID, new TcpAttemptListener() {
                @Override
                public void onConnecting(String address) {
                }

                @Override
                public void onSuccess(TcpConnection connection) {
                    failure.complete(null);
                }

                @Override
                public void onFailure(String reason) {
                    failure.complete(reason);
                }
            });
            assertEquals(TcpConnectNotice.failureMessage("127.0.0.1:" + PORT), failure.get(5, TimeUnit.SECONDS));
        } finally {
            // The blocked instance is shut down in finally, because the AfterEach only knows the
            // manager field.
            blocked.shutdownGracefully();
        }
    }

    @Test
    void applyNetworkRebindsOnANewPortAndRejectsAnInvalidOne() throws Exception {
        start();
        // 70,000 is above the highest TCP/UDP port number, 65,535, so the call returns the error
        // text and the port stays at 47110.
        assertEquals("Porta inválida.", manager.applyNetwork(70_000, 1, null));
        assertEquals(PORT, manager.getPort());

        // A null return means the change took effect; the heartbeat is then sent to 47111 to show
        // that the manager now listens on the new port.
        assertNull(manager.applyNetwork(PORT + 1, 1, null));
        byte[] bytes = new HeartbeatMessage("Bia", "peer-b").toByteArray();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, PORT + 1));
        }
        await(() -> manager.getPresenceService().listPeerViews().size() == 2);
    }

    @Test
    void shutdownSendsAGoodbyeToTheGroup() throws Exception {
        InetAddress group = InetAddress.getByName(SocketUDP.INET_ADDR);
        // The socket is created unbound so that address reuse can be switched on before bind,
        // which lets this listener share PORT with the manager's own socket.
        try (MulticastSocket listener = new MulticastSocket(null)) {
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(PORT));
            // The listener joins the group before the manager starts, so no datagram the manager
            // sends to the group is missed.
            listener.joinGroup(group);
            // With a 5 s timeout, receive throws instead of blocking forever when no goodbye
            // comes.
            listener.setSoTimeout(5000);
            start();
            // The instance id is read before shutdown so the goodbye can be matched against it.
            String instanceId = manager.getHeartbeatManager().getInstanceId();
            manager.shutdownGracefully();

            // A 65,536-byte buffer holds any UDP payload; the loop skips heartbeats and any other
            // message until it finds a goodbye.
            byte[] buffer = new byte[65_536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                listener.receive(packet);
                // Only packet.getLength() bytes are read, because the buffer is reused and its
                // tail may still hold an earlier, longer datagram.
                Object message = new ObjectInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength())).readObject();
                if (message instanceof GoodbyeMessage goodbye) {
                    assertEquals(instanceId, goodbye.getInstanceId());
                    return;
                }
            }
        }
    }
}
