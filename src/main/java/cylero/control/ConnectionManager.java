/*
 * Owns the UDP and TCP sockets of this instance and wires together the heartbeat, presence, invite
 * and activity services. The constructor builds the services first, then opens the sockets, starts
 * heartbeats and registers a shutdown hook that sends a goodbye. Socket references are swapped
 * under socketsLock, so senders see either a complete open pair or null; applyNetwork relies on
 * this to rebind on a new port, TTL or egress mode. Plugins and the UI send through this class.
 * Blocking calls return false or null on failure, and the async variants run on a small thread
 * pool and report back on the Swing event thread.
 */
package cylero.control;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import cylero.application.activity.PeerActivityFocus;
import cylero.application.activity.PeerActivityInbox;
import cylero.application.invites.InviteInboxService;
import cylero.application.peeractions.PeerActionBroker;
import cylero.application.presence.PresenceService;
import cylero.control.plugins.PluginManager;
import cylero.models.Messages.GoodbyeMessage;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.Messages.Message;
import cylero.models.Messages.SessionInviteMessage;
import cylero.net.tcp.SocketTCP;
import cylero.net.tcp.TcpAttemptListener;
import cylero.net.tcp.TcpConnectNotice;
import cylero.net.tcp.TcpConnection;
import cylero.net.udp.SocketUDP;
import cylero.presentation.shell.LocalNetworkInfo;
import cylero.presentation.shell.NetworkPreferences;
import cylero.presentation.shell.PeerIpv4;

public class ConnectionManager {

    private final String cyleroIdentifier;
    private final PluginManager pluginManager;
    private final HeartbeatManager heartbeatManager;
    private final PresenceService presenceService;
    private final PeerActionBroker peerActionBroker;
    private final InviteInboxService inviteInboxService;
    private final PeerActivityInbox peerActivityInbox;
    private final PeerActivityFocus peerActivityFocus;
    /**
     * Guards socketTCP and socketUDP and serializes network reconfiguration. The lock is
     * reentrant, so applyNetwork can call closeSockets while holding it.
     */
    private final Object socketsLock = new Object();
    /**
     * The two daemon threads never keep the JVM alive, and at most two resolve-and-connect
     * attempts run at once while the rest queue.
     */
    private final ExecutorService tcpConnectPool =
            Executors.newFixedThreadPool(2, runnable -> {
                Thread thread = new Thread(runnable, "cylero-tcp-connect");
                thread.setDaemon(true);
                return thread;
            });

    private SocketTCP socketTCP;
    private SocketUDP socketUDP;
    private String username;
    private int port;

    /** TTL multicast atual. */
    private int multicastTtl;

    /**
     * Volatile so that the shutdown hook thread and an explicit exit call see the same flag.
     */
    private volatile boolean shutdownComplete;
    /**
     * Defaults to a no-op, so notifyInviteAcceptedForUi never has to check for null.
     */
    private Consumer<String> inviteAcceptedUiListener = pluginId -> {};

    public ConnectionManager(String username, PluginManager pluginManager, int port) {
        this.pluginManager = pluginManager;
        this.username = username;
        this.port = port;
        NetworkPreferences.applyEgressBeforeSockets();
        this.multicastTtl = NetworkPreferences.loadTtl();
        this.cyleroIdentifier = "Cylero.Alice.2026";

        // Services are built before the sockets, so nothing arrives before its handler exists. The
        // two setters below make invite and activity changes re-notify peer listeners so the view
        // redraws.
        this.heartbeatManager = new HeartbeatManager(this);
        this.peerActionBroker = new PeerActionBroker();
        this.inviteInboxService = new InviteInboxService(heartbeatManager);
        this.peerActivityInbox = new PeerActivityInbox();
        this.peerActivityFocus = new PeerActivityFocus();
        this.peerActivityInbox.setFocus(peerActivityFocus);
        this.presenceService = new PresenceService(heartbeatManager, inviteInboxService, peerActivityInbox);
        this.inviteInboxService.setOnNotificationsChanged(this.heartbeatManager::notifyPeerListeners);
        this.peerActivityInbox.setOnChanged(this.heartbeatManager::notifyPeerListeners);

        // A bind failure is only logged. The manager still starts, the socket fields stay null,
        // and every send returns false until applyNetwork succeeds.
        String bindError = openSockets();
        if (bindError != null) {
            System.err.println(bindError);
        }
        // Heartbeats start only once every collaborator exists.
        this.heartbeatManager.start();
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownGracefully, "cylero-goodbye"));
    }

    public PresenceService getPresenceService() {
        return presenceService;
    }

    public PeerActionBroker getPeerActionBroker() {
        return peerActionBroker;
    }

    public InviteInboxService getInviteInboxService() {
        return inviteInboxService;
    }

    public PeerActivityInbox getPeerActivityInbox() {
        return peerActivityInbox;
    }

    public PeerActivityFocus getPeerActivityFocus() {
        return peerActivityFocus;
    }

    public void setInviteAcceptedUiListener(Consumer<String> listener) {
        // A null listener is replaced by a no-op.
        this.inviteAcceptedUiListener = listener != null ? listener : pluginId -> {};
    }

    public void notifyInviteAcceptedForUi(String pluginId) {
        if (pluginId != null) {
            inviteAcceptedUiListener.accept(pluginId);
        }
    }

    public HeartbeatManager getHeartbeatManager() {
        return heartbeatManager;
    }

    public void receiveSessionInvite(SessionInviteMessage message) {
        inviteInboxService.receive(message);
    }

    /** Envia GOODBYE e fecha sockets (shutdown hook / saída intencional). */
    public void shutdownGracefully() {
        // Makes repeated calls do nothing, for example the hook running after an intentional exit.
        if (shutdownComplete) {
            return;
        }
        shutdownComplete = true;
        // The goodbye is sent before closeSockets because it needs the UDP socket. The connect
        // pool is stopped last, which interrupts attempts still running.
        heartbeatManager.sendGoodbyeAndStop();
        closeSockets();
        tcpConnectPool.shutdownNow();
    }

    // ========== Configurações de rede ==========

    public int getMulticastTtl() {
        return multicastTtl;
    }

    /**
     * Aplica porta, TTL e modo de saída na própria instância (sem recriar ConnectionManager).
     *
     * @return {@code null} se aplicou; caso contrário mensagem de erro orientada ao usuário.
     */
    public String applyNetwork(int newPort, int newTtl, LocalNetworkInfo.EgressMode mode) {
        // Arguments are checked before taking the lock, so a rejected request, such as port 70000
        // or an unavailable interface, leaves sockets and peers untouched.
        if (newPort < 1 || newPort > 65_535) {
            return "Porta inválida.";
        }
        // A null mode means AUTO. Any unusable mode other than WIRED is reported as missing Wi-Fi.
        LocalNetworkInfo.EgressMode requested = mode != null ? mode : LocalNetworkInfo.EgressMode.AUTO;
        if (!LocalNetworkInfo.canUse(requested)) {
            if (requested == LocalNetworkInfo.EgressMode.WIRED) {
                return "Não há interface de cabo disponível.";
            }
            return "Não há interface de Wi-Fi disponível.";
        }

        // An out-of-range TTL is clamped, not rejected.
        int ttl = NetworkPreferences.clampTtl(newTtl);

        synchronized (socketsLock) {
            int oldPort = port;
            int oldTtl = multicastTtl;
            // The old values are captured so that a failed rebind can restore them.
            LocalNetworkInfo.EgressMode oldMode = LocalNetworkInfo.getEgressMode();

            // The goodbye goes out on the old socket before it closes. Peers are cleared because
            // they were found on the old port or interface, and incoming heartbeats rebuild the
            // list.
            heartbeatManager.sendGoodbye();
            heartbeatManager.clearPeers();
            closeSockets();

            port = newPort;
            multicastTtl = ttl;
            LocalNetworkInfo.setEgressMode(requested);

            // On failure the old port, TTL and mode are reopened and announced. The returned
            // message also says if that restore failed, in which case no socket is open.
            String error = openSockets();
            if (error != null) {
                port = oldPort;
                multicastTtl = oldTtl;
                LocalNetworkInfo.setEgressMode(oldMode);
                String rollback = openSockets();
                heartbeatManager.announceNow();
                if (rollback != null) {
                    return error + " Também não foi possível restaurar a porta " + oldPort + ".";
                }
                return error;
            }

            // Announcing right away lets peers see this instance again without waiting up to five
            // seconds.
            heartbeatManager.announceNow();
            return null;
        }
    }

    // ========== Interface para os plugins (TCP unicast — sessão privada) ==========

    /**
     * Estabelece uma conexão TCP unicast para o endereço indicado.
     * Usada pelos plugins para criar a sessão privada de comunicação.
     *
     * @param destinationAddress endereço de destino (peer)
     * @param senderId          ID da instância remetente
     * @param receiverId        ID da instância destinatário
     * @return objeto {@link TcpConnection} para send/receive, ou null se falhou
     */
    public TcpConnection connectPluginTcp(InetAddress destinationAddress,
                                          String senderId,
                                          String receiverId) {
        // Reads the current socket under the lock; it is null while sockets are closed or being
        // rebound.
        SocketTCP tcp = currentTcp();
        if (tcp == null) {
            return null;
        }
        return tcp.createPrivateConnection(destinationAddress, senderId, receiverId);
    }

    /**
     * Versão EDT-safe de {@link #connectPluginTcp(InetAddress, String, String)}.
     * Quando o endereço é resolvido, avisa {@link TcpAttemptListener#onConnecting}
     * antes de ligar; {@link TcpAttemptListener#onSuccess} traz a conexão pronta;
     * {@link TcpAttemptListener#onFailure} em caso contrário.
     */
    public void connectPluginTcpAsync(String ipText,
                                      String senderId,
                                      String receiverId,
                                      TcpAttemptListener listener) {
        // Runs off the calling thread because name resolution and connecting can block. Every
        // callback is passed to the EDT, in the order connecting, then success or failure.
        tcpConnectPool.execute(() -> {
            InetAddress address = resolve(ipText);
            String endpoint = endpointLabel(address, ipText);
            if (address == null) {
                deliverFailure(listener, endpoint);
                return;
            }
            deliverConnecting(listener, endpoint);
            // Calls the blocking variant from the pool thread.
            TcpConnection connection = connectPluginTcp(address, senderId, receiverId);
            if (connection == null) {
                deliverFailure(listener, endpoint);
                return;
            }
            deliverSuccess(listener, connection);
        });
    }

    // ========== Convite (TCP pública) ==========

    /** Unicast convite. */
    public boolean sendTcp(Message message, InetAddress destinationAddress) {
        SocketTCP tcp = currentTcp();
        if (tcp == null) {
            return false;
        }
        return tcp.send(message, destinationAddress);
    }

    /**
     * Unicast convite: resolve o endereço e envia num executor dedicado (não bloqueia o EDT);
     * avisa "a conectar" só quando ainda não há canal TCP aberto.
     */
    public void sendTcpAsync(Message message, String ipText, TcpAttemptListener listener) {
        tcpConnectPool.execute(() -> {
            InetAddress address = resolve(ipText);
            String endpoint = endpointLabel(address, ipText);
            if (address == null) {
                deliverFailure(listener, endpoint);
                return;
            }
            // Whether the connecting notice is shown depends on whether a public connection to
            // this address is already open.
            SocketTCP tcp = currentTcp();
            boolean live = tcp != null && tcp.hasOpenPublicConnection(address);
            if (TcpConnectNotice.shouldShowConnecting(live)) {
                deliverConnecting(listener, endpoint);
            }
            boolean sent = tcp != null && tcp.send(message, address);
            if (sent) {
                // An invite yields no connection object, so success carries null.
                deliverSuccess(listener, null);
            } else {
                deliverFailure(listener, endpoint);
            }
        });
    }

    // ========== UDP ==========

    public boolean sendUdpUnicast(Message message, InetAddress destinationAddress) {
        SocketUDP udp = currentUdp();
        if (udp == null) {
            return false;
        }
        // Any exception from the send becomes false and is not logged, unlike the multicast send.
        try {
            udp.sendUnicast(message, destinationAddress);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean sendUdpMulticast(Message message) {
        SocketUDP udp = currentUdp();
        if (udp == null) {
            return false;
        }
        try {
            udp.sendMulticast(message);
            return true;
        } catch (Exception e) {
            System.err.println("Error sending UDP Multicast");
            return false;
        }
    }

    /**
     * Hands the raw bytes to the plugin manager without touching the network.
     */
    public void broadcastLocal(byte[] message) {
        pluginManager.handleMessage(message);
    }

    // ========== Sinalização (heartbeat / peers) ==========

    public void addPeerListener(PeerListener peerListener) {
        heartbeatManager.addPeerListener(peerListener);
    }

    public void receiveHeartbeat(HeartbeatMessage message, InetAddress senderAddress) {
        presenceService.onHeartbeat(message, senderAddress);
    }

    public void receiveGoodbye(GoodbyeMessage message) {
        presenceService.onGoodbye(message);
    }

    public boolean setPort(int port) {
        // Keeps the current TTL and egress mode, and reduces the error message to a boolean.
        return applyNetwork(port, multicastTtl, LocalNetworkInfo.getEgressMode()) == null;
    }

    public int getPort() {
        return port;
    }

    public String getIdentifier() {
        return cyleroIdentifier;
    }

    private SocketUDP currentUdp() {
        synchronized (socketsLock) {
            return socketUDP;
        }
    }

    private SocketTCP currentTcp() {
        synchronized (socketsLock) {
            return socketTCP;
        }
    }

    /**
     * The fields are cleared before closing, so concurrent senders see null instead of a closing
     * socket. Each socket thread then gets up to one second to finish.
     */
    private void closeSockets() {
        SocketUDP udp;
        SocketTCP tcp;
        synchronized (socketsLock) {
            udp = socketUDP;
            tcp = socketTCP;
            socketUDP = null;
            socketTCP = null;
        }
        if (udp != null) {
            udp.close();
            joinQuiet(udp);
        }
        if (tcp != null) {
            tcp.close();
            joinQuiet(tcp);
        }
    }

    /**
     * @return {@code null} se abriu; mensagem de erro se bind ou join falhou.
     */
    private String openSockets() {
        // Constructing the sockets performs the bind and the multicast join. If either fails, both
        // are closed and nothing is published, so the fields are never half-set.
        SocketUDP udp = new SocketUDP(this, pluginManager);
        SocketTCP tcp = new SocketTCP(this, pluginManager);
        if (!udp.isJoined() || !tcp.isAccepting()) {
            udp.close();
            tcp.close();
            return "Não foi possível abrir a porta " + port + ". Ela pode estar em uso.";
        }
        // References are published only after both checks pass, and the threads start only after
        // publication.
        synchronized (socketsLock) {
            socketUDP = udp;
            socketTCP = tcp;
        }
        udp.start();
        tcp.start();
        return null;
    }

    /**
     * Waits at most one second and restores the interrupt flag instead of propagating the
     * exception.
     */
    private static void joinQuiet(Thread thread) {
        try {
            thread.join(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static InetAddress resolve(String ipText) {
        // Blank or unknown hosts become null, which callers report as a failure. Surrounding
        // spaces are trimmed first.
        if (ipText == null || ipText.isBlank()) {
            return null;
        }
        try {
            return InetAddress.getByName(ipText.trim());
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    /**
     * Builds the text for the connecting and failure notices, always with the local port. With
     * port 5000, a resolved address gives its PeerIpv4 text plus ":5000", an unresolved " foo "
     * gives "foo:5000", and null gives ":5000".
     */
    private String endpointLabel(InetAddress address, String ipText) {
        String host = address != null
                ? PeerIpv4.fromInetAddress(address)
                : (ipText == null ? "" : ipText.trim());
        return host + ":" + getPort();
    }

    private static void deliverConnecting(TcpAttemptListener listener, String endpoint) {
        // A null listener means the caller wants no feedback; the work itself still runs.
        if (listener == null) {
            return;
        }
        onEdt(() -> listener.onConnecting(endpoint));
    }

    private static void deliverSuccess(TcpAttemptListener listener, TcpConnection connection) {
        if (listener == null) {
            return;
        }
        onEdt(() -> listener.onSuccess(connection));
    }

    private static void deliverFailure(TcpAttemptListener listener, String endpoint) {
        if (listener == null) {
            return;
        }
        onEdt(() -> listener.onFailure(TcpConnectNotice.failureMessage(endpoint)));
    }

    /**
     * Runs inline when already on the EDT so callbacks keep their order; otherwise it queues the
     * action with invokeLater.
     */
    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
        } else {
            SwingUtilities.invokeLater(action);
        }
    }

    public String getUserName() {
        return this.username;
    }

    /**
     * The next heartbeat or goodbye reads this value, so a rename reaches peers within one
     * heartbeat interval.
     */
    public void setUserName(String userName) {
        this.username = userName;
    }

}
