/*
 * Lets the user pick where a plugin sends: the whole room or one peer IP, the transport mode, and
 * optionally private TCP. It shows a plain-language summary of that choice. Three bind methods
 * switch between session kinds: room, peer, and read-only receive. Each resets the shared flags
 * and then calls applyRoutingState. That method rebuilds the transport list from
 * PluginTransportCatalog, restores the mode last used for that scope and notifies routing
 * listeners with a snapshot. The constructor builds the components first and then binds the room
 * session, because applyRoutingState needs them to exist.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import cylero.application.messaging.MessagingDestinationUi;
import cylero.application.messaging.PluginTransportCatalog;
import cylero.application.messaging.TransportMode;
import cylero.presentation.shell.ui.ShellUi;

/**
 * Destination panel for plugins:
 * session context, IP, transport mode, and optional private TCP.
 */
public final class PluginRoutingPanel extends JPanel {

    /**
     * Selects which transport lists the catalog returns for broadcast and single-peer sessions.
     */
    private final PluginTransportCatalog.PluginKind pluginKind;

    public record RoutingSnapshot(
        boolean everyoneInRoom,
        String peerIp,
        TransportMode transport,
        boolean privateTcpOn
    ) {
    }
    private final JLabel sessionBanner = new JLabel();
    private final JLabel receiveScopeHint = new JLabel();
    private final JLabel destinationModeHint = new JLabel();
    private final JLabel ipLabel = new JLabel("IP do peer:");
    private final JTextField ipField = new JTextField(18);
    private final JComboBox<TransportMode> transportCombo = new JComboBox<>();
    private final JToggleButton privateTcpToggle = new JToggleButton("TCP privado (desligado)");
    private final JLabel ipHint;
    private final JPanel rowPeer = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
    private final JPanel rowHint = new JPanel(new BorderLayout());

    private final List<Consumer<RoutingSnapshot>> listeners = new ArrayList<>();
    /**
     * Defaults to a no-op, so the toggle paths can call it without a null check.
     */
    private Consumer<Boolean> privateTcpListener = on -> {};
    private boolean everyoneInRoom = true;
    private boolean receiveOnly;
    /**
     * Set only by bindReceiveSession; the receive-only branch shows it as the single selectable
     * mode.
     */
    private TransportMode observedReceiveTransport;
    /**
     * The last mode chosen in each scope, kept separately so that moving between room and peer
     * sessions restores each one's previous choice.
     */
    private TransportMode lastRoomTransport = TransportMode.MULTICAST_UDP;
    private TransportMode lastPeerTransport = TransportMode.UNICAST_UDP;

    public PluginRoutingPanel(PluginTransportCatalog.PluginKind pluginKind, String peerHintHtml, boolean showPrivateTcpToggle) {
        this.pluginKind = pluginKind;
        this.ipHint = new JLabel(peerHintHtml);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        ShellUi.applySectionTitleBorder(this, "Destino e transporte");
        buildUi(showPrivateTcpToggle);
        bindRoomSession();
    }

    public void addRoutingListener(Consumer<RoutingSnapshot> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void setPrivateTcpListener(Consumer<Boolean> listener) {
        this.privateTcpListener = listener != null ? listener : on -> {};
    }

    /**
     * Reads the live field text, so typed but uncommitted IP text shows up here. transport is null
     * if the combo has no entries, and privateTcpOn is always false in room sessions.
     */
    public RoutingSnapshot snapshot() {
        String ip = ipField.getText().trim();
        TransportMode mode = (TransportMode) transportCombo.getSelectedItem();
        return new RoutingSnapshot(everyoneInRoom, ip, mode, privateTcpToggle.isSelected() && !everyoneInRoom);
    }

    /**
     * Clears the IP and leaves receive-only mode; applyRoutingState then forces private TCP off
     * because the session is the room.
     */
    public void bindRoomSession() {
        receiveOnly = false;
        observedReceiveTransport = null;
        everyoneInRoom = true;
        ipField.setText("");
        sessionBanner.setText("<html><b>Sessão:</b> Sala geral (Todos)</html>");
        setReceiveScopeHint(null);
        applyRoutingState();
    }

    public void bindPeerSession(String ip, String displayName) {
        bindPeerSession(ip, displayName, null);
    }

    public void bindPeerSession(String ip, String displayName, String receiveScopeHtml) {
        receiveOnly = false;
        observedReceiveTransport = null;
        everyoneInRoom = false;
        // normalize returns empty only for blank input, so a blank ip is shown raw, and a null ip
        // leaves the field's previous text in place.
        String normalized = PeerIpv4.normalize(ip != null ? ip : "");
        if (!normalized.isEmpty()) {
            ipField.setText(normalized);
        } else if (ip != null) {
            ipField.setText(ip);
        }
        // Without a display name the banner falls back to the normalized IP.
        String who = displayName != null && !displayName.isBlank() ? displayName : normalized;
        sessionBanner.setText(SessionPeerLabels.sessionBannerHtml(who, normalized.isEmpty() ? ip : normalized));
        setReceiveScopeHint(receiveScopeHtml);
        applyRoutingState();
    }

    /**
     * Read-only binding for traffic received in this session; the observed transport is shown but not editable.
     */
    public void bindReceiveSession(String ip, String displayName, String receiveScopeHtml, TransportMode observedMode) {
        receiveOnly = true;
        everyoneInRoom = false;
        // A null observed mode is shown as UNICAST_UDP.
        observedReceiveTransport = observedMode != null ? observedMode : TransportMode.UNICAST_UDP;
        String normalized = PeerIpv4.normalize(ip != null ? ip : "");
        if (!normalized.isEmpty()) {
            ipField.setText(normalized);
        } else if (ip != null) {
            ipField.setText(ip);
        }
        String who = displayName != null && !displayName.isBlank() ? displayName : normalized;
        sessionBanner.setText(SessionPeerLabels.sessionBannerHtml(who, normalized.isEmpty() ? ip : normalized));
        setReceiveScopeHint(receiveScopeHtml);
        applyRoutingState();
    }

    /** Shows the receive scope hint; a null or blank value hides it. */
    public void setReceiveScopeHint(String html) {
        if (html != null && !html.isBlank()) {
            receiveScopeHint.setText(html);
            receiveScopeHint.setVisible(true);
        } else {
            receiveScopeHint.setText("");
            receiveScopeHint.setVisible(false);
        }
    }

    public void setPrivateTcpOn(boolean on) {
        // setSelected does not fire the toggle's ActionEvent, so this method repeats the label and
        // state updates itself. The listener then gets the toggle's state, which a room session has
        // just forced back off.
        privateTcpToggle.setSelected(on);
        updatePrivateToggleLabel();
        applyRoutingState();
        privateTcpListener.accept(privateTcpToggle.isSelected());
    }

    public void selectTransport(TransportMode mode) {
        if (mode != null) {
            // In a non-editable combo a mode missing from the list leaves the selection unchanged,
            // yet it is still stored as the scope's last mode.
            transportCombo.setSelectedItem(mode);
            rememberSelectedTransport(mode);
        }
        updateDestinationModeHint();
        fireRoutingChanged();
    }

    private void buildUi(boolean showPrivateTcpToggle) {
        JPanel rowSession = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        rowSession.add(sessionBanner);
        rowSession.add(destinationModeHint);
        receiveScopeHint.setVisible(false);
        rowSession.add(receiveScopeHint);
        privateTcpToggle.setFocusPainted(false);
        // User selections are stored per scope and published to routing listeners right away.
        transportCombo.addActionListener(e -> {
            TransportMode selected = (TransportMode) transportCombo.getSelectedItem();
            rememberSelectedTransport(selected);
            updateDestinationModeHint();
            fireRoutingChanged();
        });
        rowPeer.add(ipLabel);
        rowPeer.add(ipField);
        rowPeer.add(new JLabel("Forma de envio:"));
        rowPeer.add(transportCombo);
        privateTcpToggle.setVisible(showPrivateTcpToggle);
        privateTcpToggle.setToolTipText("Ligado: conversa só entre vocês, em conexão dedicada (TCP privado). "
            + "Desligado: use a forma de envio escolhida ao lado.");
        privateTcpToggle.addActionListener(e -> {
            updatePrivateToggleLabel();
            updateDestinationModeHint();
            // The private-TCP listener hears of the change before applyRoutingState re-enables the
            // combo and notifies routing listeners.
            privateTcpListener.accept(privateTcpToggle.isSelected());
            applyRoutingState();
        });
        if (showPrivateTcpToggle) {
            rowPeer.add(privateTcpToggle);
        }
        rowHint.setBorder(BorderFactory.createEmptyBorder(0, 8, 2, 8));
        rowHint.add(ipHint, BorderLayout.CENTER);
        add(rowSession);
        add(rowPeer);
        add(rowHint);

        // Pressing Enter in the IP field publishes a new snapshot carrying the edited IP.
        ipField.addActionListener(e -> applyRoutingState());
    }

    private void applyRoutingState() {
        ipLabel.setVisible(!everyoneInRoom);
        ipField.setVisible(!everyoneInRoom);
        rowHint.setVisible(!everyoneInRoom);
        // Receive-only sessions lock every control and replace the list with the observed mode
        // alone. They return before the explicit notification at the end.
        if (receiveOnly) {
            ipField.setEnabled(false);
            privateTcpToggle.setEnabled(false);
            transportCombo.setEnabled(false);
            DefaultComboBoxModel<TransportMode> readOnly = new DefaultComboBoxModel<>();
            readOnly.addElement(observedReceiveTransport);
            transportCombo.setModel(readOnly);
            transportCombo.setSelectedItem(observedReceiveTransport);
            updateDestinationModeHint();
            return;
        }
        ipField.setEnabled(!everyoneInRoom);
        privateTcpToggle.setEnabled(!everyoneInRoom);
        if (everyoneInRoom) {
            // Private TCP has no meaning for the whole room, so it is cleared whenever the room is
            // bound.
            privateTcpToggle.setSelected(false);
            updatePrivateToggleLabel();
        }
        boolean privateOn = privateTcpToggle.isSelected();
        // With the toggle visible and on, the transport choice is locked, because the private
        // connection takes its place. With the toggle hidden, its state does not matter.
        transportCombo.setEnabled(!everyoneInRoom && (!privateTcpToggle.isVisible() || !privateOn));
        List<TransportMode> modes = everyoneInRoom
            ? PluginTransportCatalog.forBroadcast(pluginKind)
            : PluginTransportCatalog.forSinglePeer(pluginKind);
        DefaultComboBoxModel<TransportMode> model = new DefaultComboBoxModel<>();
        for (TransportMode mode : modes) {
            model.addElement(mode);
        }
        transportCombo.setModel(model);
        // For example, moving from room to peer restores lastPeerTransport (UNICAST_UDP at first)
        // if the single-peer list contains it. Otherwise the first entry is chosen and stored as
        // the new peer default.
        TransportMode preferred = everyoneInRoom ? lastRoomTransport : lastPeerTransport;
        if (preferred != null && modes.contains(preferred)) {
            // Selecting here also runs the combo's action listener, so routing listeners can
            // receive the same snapshot more than once per call.
            transportCombo.setSelectedItem(preferred);
        } else if (!modes.isEmpty()) {
            transportCombo.setSelectedIndex(0);
            rememberSelectedTransport((TransportMode) transportCombo.getSelectedItem());
        }
        updateDestinationModeHint();
        fireRoutingChanged();
    }

    private void updateDestinationModeHint() {
        // Built from the same snapshot listeners receive, so the hint always matches what is
        // published.
        RoutingSnapshot snap = snapshot();
        String line = MessagingDestinationUi.summarizeSendMode(
            snap.everyoneInRoom(), snap.transport(), snap.privateTcpOn());
        destinationModeHint.setText("<html><i>— " + line + "</i></html>");
    }

    private void updatePrivateToggleLabel() {
        privateTcpToggle.setText(privateTcpToggle.isSelected() ? "TCP privado (ligado)" : "TCP privado (desligado)");
    }

    private void fireRoutingChanged() {
        RoutingSnapshot snap = snapshot();
        for (Consumer<RoutingSnapshot> listener : listeners) {
            listener.accept(snap);
        }
    }

    /**
     * A null mode, such as from an empty combo, or the observed mode of a receive-only session,
     * leaves both remembered modes unchanged.
     */
    private void rememberSelectedTransport(TransportMode mode) {
        if (mode == null || receiveOnly) {
            return;
        }
        if (everyoneInRoom) {
            lastRoomTransport = mode;
        } else {
            lastPeerTransport = mode;
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
