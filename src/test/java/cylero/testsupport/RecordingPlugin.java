/*
 * Test plugin that records, per instance, what the program hands it: its workspace, invites,
 * messages and private connection events. It registers one peer action.
 */
package cylero.testsupport;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import cylero.api.plugin.InviteDetails;
import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.net.tcp.TcpConnection;

/**
 * Loaded through the services file that TestPlugins writes.
 */
public class RecordingPlugin extends Plugin {

    public static final String ID = "test.recording";
    /**
     * A static list shared by every instance and every test; each createPlugin call adds its
     * plugin, and CopyOnWriteArrayList allows safe adds from other threads.
     */
    public static final List<RecordingPlugin> CREATED = new CopyOnWriteArrayList<>();

    /**
     * Each event is a short string such as "private", "bytes:oi", "closed", "message:PingMessage"
     * or "invite:<id>", queued so tests can poll with a timeout.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public PluginWorkspace workspace;

    @Override
    public String getName() {
        return "recording";
    }

    @Override
    public String getDisplayName() {
        return "Gravador";
    }

    @Override
    public String getAuthor() {
        return "tests";
    }

    @Override
    public String getVersion() {
        return "0.1";
    }

    @Override
    public String getIdentifier() {
        return ID;
    }

    @Override
    public void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace) {
        this.workspace = workspace;
        CREATED.add(this);
    }

    @Override
    public void installPeerActions(PeerActionsRegistrar registrar) {
        // Registers one SINGLE_PEER action, "rec.hello", whose handler does nothing.
        registrar.register(PeerAction.of("rec.hello", "Oi", PeerActionTarget.SINGLE_PEER, target -> { }));
    }

    @Override
    public void onInviteAccepted(InviteDetails invite) {
        events.add("invite:" + invite.inviteId());
    }

    @Override
    public List<Class<? extends Message>> getMessages() {
        // Only PingMessage matches here, so a NoteMessage reaches a plugin only through the
        // AllTypes subclass.
        return List.of(PingMessage.class);
    }

    @Override
    public void receiveMessage(Message message) {
        events.add("message:" + message.getClass().getSimpleName());
    }

    @Override
    public boolean receivePrivateConnection(TcpConnection connection) {
        events.add("private");
        // Returns true for each connection event; in the private-connection test the next events
        // are the bytes and the close on that same connection.
        return true;
    }

    @Override
    public boolean receiveBytes(TcpConnection connection, byte[] bytes) {
        // Bytes are decoded with the platform default charset, so sending "oi" records "bytes:oi".
        events.add("bytes:" + new String(bytes));
        return true;
    }

    @Override
    public boolean onSocketClosed(TcpConnection connection) {
        events.add("closed");
        return true;
    }

    /** Plugin that also takes every public message. */
    public static class AllTypes extends RecordingPlugin {

        /**
         * A different identifier lets both classes from the same JAR load side by side and be
         * found separately.
         */
        @Override
        public String getIdentifier() {
            return "test.all";
        }

        @Override
        public List<Class<? extends Message>> getMessages() {
            // It matches no type by class and gets public messages only because receiveAllTypes
            // returns true.
            return List.of();
        }

        @Override
        public boolean receiveAllTypes() {
            return true;
        }
    }

    /**
     * Uses Message's no-argument constructor.
     */
    public static class PingMessage extends Message {
    }

    public static class NoteMessage extends Message {
        /**
         * The flag decides whether the note is public, which decides whether the AllTypes plugin
         * receives it.
         */
        public NoteMessage(boolean isPublic) {
            super(isPublic);
        }
    }
}
