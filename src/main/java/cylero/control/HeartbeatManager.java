/*
 * Keeps the set of live peers by multicasting a heartbeat every five seconds and expiring peers
 * not heard from for fifteen. The peer map is keyed by instance id. It is updated from incoming
 * heartbeats and goodbyes, from the scheduler's timeout sweep and from clearPeers. Each change
 * pushes a copied list to every registered PeerListener on the thread that made the change.
 * Sending goes through ConnectionManager, and with a null ConnectionManager sending does nothing.
 */
package cylero.control;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cylero.models.Messages.GoodbyeMessage;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.User;

public class HeartbeatManager {

    private static final long HEARTBEAT_INTERVAL_MS = 5_000;
    private static final long PEER_TIMEOUT_MS = 15_000;

    private final ConnectionManager connectionManager;
    private final Map<String, User> peers = new ConcurrentHashMap<>();
    private final List<PeerListener> listeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService scheduler;
    /**
     * A random id for each run. It marks this instance in outgoing messages and is used to drop
     * its own heartbeats and goodbyes.
     */
    private final String instanceId = UUID.randomUUID().toString();

    public HeartbeatManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /** Stub para testes — não tem ConnectionManager real, evita NPE. */
    public static HeartbeatManager createForTesting() {
        return new HeartbeatManager(null);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void start() {
        // A single thread runs both tasks, so announce and checkTimeouts never overlap. The first
        // heartbeat goes out at once and the first sweep after one interval.
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(this::announce, 0, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        scheduler.scheduleAtFixedRate(this::checkTimeouts, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (scheduler != null) scheduler.shutdownNow();
    }

    private void announce() {
        if (connectionManager == null) return;
        HeartbeatMessage msg = new HeartbeatMessage(
                connectionManager.getUserName(), instanceId);
        connectionManager.sendUdpMulticast(msg);
    }

    /** Dispara um heartbeat imediatamente (após mudança de rede). */
    public void announceNow() {
        announce();
    }

    /** Anuncia saída na rede. */
    public void sendGoodbye() {
        if (connectionManager == null) return;
        GoodbyeMessage msg = new GoodbyeMessage(connectionManager.getUserName(), instanceId);
        connectionManager.sendUdpMulticast(msg);
    }

    /** GOODBYE + parar executor (desligamento da aplicação). */
    public void sendGoodbyeAndStop() {
        sendGoodbye();
        stop();
    }

    /** Limpa peers conhecidos e notifica os listeners. */
    public void clearPeers() {
        // Listeners are notified even when nothing was removed, so a network change always
        // triggers a view refresh.
        if (peers.isEmpty()) {
            notifyListeners();
            return;
        }
        peers.clear();
        notifyListeners();
    }

    /** Remove o peer que anunciou saída (ignora o próprio instanceId). */
    public void receiveGoodbye(GoodbyeMessage msg) {
        if (msg.getInstanceId().equals(instanceId)) return;

        boolean removed = peers.remove(msg.getInstanceId()) != null;
        if (removed) {
            notifyListeners();
        }
    }

    public void receiveHeartbeat(HeartbeatMessage msg, InetAddress from) {
        if (msg.getInstanceId().equals(instanceId)) return;

        String key = msg.getInstanceId();
        User peer = peers.get(key);
        // A new peer is stored and announced at once. A known peer only has its last-seen time
        // refreshed, and listeners hear about it only when updateIdentity reports a changed name
        // or address.
        if (peer == null) {
            peers.put(key, new User(msg.getUserName(),
                    from, msg.getTimestamp(), msg.getInstanceId()));
            notifyListeners();
            return;
        }
        peer.touch(System.currentTimeMillis());
        if (peer.updateIdentity(msg.getUserName(), from)) {
            notifyListeners();
        }
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        // A peer last seen at 1000 ms is kept by a sweep at 16000 (gap 15000) and removed at
        // 16001. With a five-second interval that is about three missed heartbeats.
        boolean changed = peers.values().removeIf(p -> now - p.getLastSeen() > PEER_TIMEOUT_MS);
        if (changed) notifyListeners();
    }

    private void notifyListeners() {
        // The snapshot is built once and shared by all listeners, so none of them sees the live
        // map.
        List<User> snapshot = new ArrayList<>(peers.values());
        for (PeerListener l : listeners) l.onPeersChanged(snapshot);
    }

    public void addPeerListener(PeerListener l) {
        listeners.add(l);
        // Notifica imediatamente com estado atual
        l.onPeersChanged(new ArrayList<>(peers.values()));
    }

    public void removePeerListener(PeerListener l) {
        listeners.remove(l);
    }

    public List<User> getPeers() {
        return new ArrayList<>(peers.values());
    }

    /** Notifica listeners (ex.: inbox de convites mudou). */
    public void notifyPeerListeners() {
        notifyListeners();
    }

}
