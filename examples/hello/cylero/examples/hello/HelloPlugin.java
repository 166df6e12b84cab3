/*
 * Example of the plugin API. Its tab is a PluginSessionWorkspace around a PluginRoutingPanel, with
 * a text area showing what it receives. A click on a user offers: send a text to that user (or to
 * everyone from "Todos") over the routing panel's transport, invite the user, and accept the
 * user's first invite.
 */
package cylero.examples.hello;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import cylero.api.plugin.InviteDetails;
import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.application.invites.SessionInviteKind;
import cylero.application.messaging.MessageDispatcher;
import cylero.application.messaging.PluginTransportCatalog;
import cylero.application.messaging.SendTarget;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;
import cylero.models.Messages.SessionInviteMessage;
import cylero.models.Plugin;
import cylero.net.tcp.TcpAttemptListener;
import cylero.net.tcp.TcpConnection;
import cylero.presentation.shell.PeerIpv4;
import cylero.presentation.shell.PluginRoutingPanel;
import cylero.presentation.shell.PluginSessionWorkspace;

/**
 * Example plugin; connectionManager and workspace are set only in createPlugin, so the peer
 * actions and receiveMessage depend on createPlugin having run first, since both fields are null
 * until then.
 */
public class HelloPlugin extends Plugin {

    /**
     * Read-only log of lines. It is changed only through show, which queues each append on the
     * Swing event thread, whatever thread calls show.
     */
    private final JTextArea received = new JTextArea();
    /**
     * Built with the CHAT kind. Its bind methods record the current destination, and its snapshot
     * supplies the transport that sendText passes to the dispatcher.
     */
    private final PluginRoutingPanel routing = new PluginRoutingPanel(
            PluginTransportCatalog.PluginKind.CHAT, "Clique num usuário à direita para escolher o destino.", false);
    private ConnectionManager connectionManager;
    private PluginWorkspace workspace;

    @Override
    public String getName() {
        return "hello";
    }

    @Override
    public String getDisplayName() {
        return "Olá (exemplo)";
    }

    @Override
    public String getAuthor() {
        return "Cylero";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getIdentifier() {
        return "cylero.examples.hello";
    }

    /**
     * Stores the two collaborators, then places the text area in the body of a
     * PluginSessionWorkspace whose routing area is the panel. The assembled panel is handed to
     * bindShellWorkspaceContent.
     */
    @Override
    public void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace) {
        this.connectionManager = connectionManager;
        this.workspace = workspace;
        received.setEditable(false);
        PluginSessionWorkspace content = new PluginSessionWorkspace(routing, null);
        content.getBodyHost().add(new JScrollPane(received));
        bindShellWorkspaceContent(content);
    }

    /**
     * Registers three actions under ids prefixed with "hello.". Only the send action accepts
     * ALL_PEERS as well as SINGLE_PEER; invite and accept are offered for a single peer only.
     */
    @Override
    public void installPeerActions(PeerActionsRegistrar registrar) {
        registrar.register(new PeerAction("hello.send", "Enviar mensagem",
                Set.of(PeerActionTarget.SINGLE_PEER, PeerActionTarget.ALL_PEERS), this::sendText));
        registrar.register(PeerAction.of("hello.invite", "Convidar", PeerActionTarget.SINGLE_PEER, this::invite));
        // The cast to PeerTarget.Single relies on this action being registered for SINGLE_PEER
        // only.
        registrar.register(PeerAction.of("hello.accept", "Aceitar convite", PeerActionTarget.SINGLE_PEER,
                target -> accept(((PeerTarget.Single) target).peer())));
    }

    @Override
    public List<Class<? extends Message>> getMessages() {
        // HelloMessage is the only message type this plugin declares.
        return List.of(HelloMessage.class);
    }

    @Override
    public void receiveMessage(Message message) {
        // Ignores a HelloMessage whose sender id is this instance's own heartbeat id. sendText
        // already shows the outgoing line, so a copy of it that comes back would otherwise appear
        // twice.
        if (message instanceof HelloMessage hello
                && !hello.fromInstanceId.equals(connectionManager.getHeartbeatManager().getInstanceId())) {
            show(hello.fromName + ": " + hello.text);
        }
    }

    @Override
    public void onInviteAccepted(InviteDetails invite) {
        show("Convite de " + invite.fromDisplayName() + " aceito (" + invite.kind() + ").");
    }

    private void sendText(PeerTarget target) {
        SendTarget sendTarget = SendTarget.broadcastAll();
        String to = "Todos";
        if (target instanceof PeerTarget.Single single) {
            InetAddress address = single.peer().getInetAddress().orElse(null);
            to = single.peer().getDisplayName();
            routing.bindPeerSession(PeerIpv4.fromInetAddress(address), to);
            sendTarget = SendTarget.singlePeer(address);
        } else {
            routing.bindRoomSession();
        }
        // The tab is opened before the input dialog so that the routing just bound is visible
        // while the user types.
        workspace.openOrFocusTab();
        String text = JOptionPane.showInputDialog(null, "Mensagem para " + to + ":");
        // A cancelled dialog returns null and a blank text is refused; neither sends anything nor
        // adds a line.
        if (text == null || text.isBlank()) {
            return;
        }
        HelloMessage message = new HelloMessage(connectionManager.getHeartbeatManager().getInstanceId(),
                connectionManager.getUserName(), text);
        // The transport is read from the panel after the binding above. Only a positive count is
        // treated as sent.
        int sent = MessageDispatcher.send(connectionManager, message, sendTarget, routing.snapshot().transport());
        show("Você → " + to + ": " + text + (sent > 0 ? "" : " (não enviada)"));
    }

    /**
     * Builds a CHAT invite with a random UUID as its id, this instance's id and user name, the
     * peer's instance id, this plugin's identifier and an empty payload. It is sent over TCP
     * asynchronously to the peer's IPv4 text, or to "" when the peer has no address. The listener
     * reports each stage in the status line.
     */
    private void invite(PeerTarget target) {
        UserPeerView peer = ((PeerTarget.Single) target).peer();
        SessionInviteMessage invite = new SessionInviteMessage(UUID.randomUUID().toString(),
                connectionManager.getHeartbeatManager().getInstanceId(), connectionManager.getUserName(),
                peer.getInstanceId(), getIdentifier(), SessionInviteKind.CHAT, "");
        String ip = peer.getInetAddress().map(PeerIpv4::fromInetAddress).orElse("");
        connectionManager.sendTcpAsync(invite, ip, new TcpAttemptListener() {
            @Override
            public void onConnecting(String address) {
                workspace.setStatusMessage("Conectando em " + address + "…");
            }

            @Override
            public void onSuccess(TcpConnection connection) {
                workspace.setStatusMessage("Convite enviado para " + peer.getDisplayName() + ".");
            }

            @Override
            public void onFailure(String reason) {
                workspace.setStatusMessage(reason);
            }
        });
    }

    /**
     * Asks the inbox to accept the oldest pending invite from this peer; a null result means there
     * was none. On success nothing is shown here, because onInviteAccepted reports the accepted
     * invite.
     */
    private void accept(UserPeerView peer) {
        if (connectionManager.getInviteInboxService().acceptFirstInviteFrom(peer.getInstanceId()) == null) {
            workspace.setStatusMessage("Nenhum convite de " + peer.getDisplayName() + ".");
        }
    }

    private void show(String line) {
        // invokeLater lets network callbacks call show without touching Swing off the event
        // thread.
        SwingUtilities.invokeLater(() -> received.append(line + "\n"));
    }
}
