/*
 * Shows the users on the network in a sidebar list and opens a popup of plugin actions for the one
 * clicked. Presence data enters two ways: once at construction and again each time the
 * ConnectionManager reports a peer change. Both paths rebuild the whole list from the presence
 * service's peer views. A click picks the peer under the pointer and decides whether actions
 * target all peers or one. It then asks the PeerActionBroker for the actions, grouped by plugin.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import cylero.application.peeractions.GroupedPeerActions;
import cylero.application.peeractions.PeerAction;
import cylero.application.peeractions.PeerActionBroker;
import cylero.application.peeractions.PeerActionTarget;
import cylero.application.peeractions.PeerTarget;
import cylero.application.presence.UserPeerView;
import cylero.control.ConnectionManager;
import cylero.control.PeerListener;
import cylero.models.User;
import cylero.presentation.shell.ui.ShellUi;

/**
 * Presence sidebar listing the users on the network; clicking one opens its plugin actions.
 */
public final class NetworkUsersPanel extends JPanel implements PeerListener {

    /**
     * Source of the presence service, the action broker and peer-change callbacks.
     */
    private final ConnectionManager connectionManager;
    private final DefaultListModel<DisplayPeer> listModel = new DefaultListModel<>();
    private final JList<DisplayPeer> userList = new JList<>(listModel);

    public NetworkUsersPanel(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        setLayout(new BorderLayout());
        // Fixes the sidebar width at 200; the height of 0 leaves the vertical size to the
        // BorderLayout of the parent.
        setPreferredSize(new Dimension(200, 0));

        userList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof DisplayPeer peer) {
                    // Shows the peer view's display name with its pending invites and activity,
                    // rather than whatever the default renderer would derive from the value.
                    label.setText(ShellUi.formatPeerListLabel(peer.view.getDisplayName(),
                            peer.view.getNotificationCount(), peer.view.hasActivityIndicator()));
                }
                return label;
            }
        });

        JScrollPane userScroll = new JScrollPane(userList);
        ShellUi.borderlessScroll(userScroll);
        add(ShellUi.sidebarPanel("Usuários nesta rede", userScroll), BorderLayout.CENTER);

        userList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // JList returns the nearest row, so a click below the last user still selects that
                // user; -1 comes back only when the list is empty.
                int index = userList.locationToIndex(e.getPoint());
                if (index < 0) {
                    return;
                }
                userList.setSelectedIndex(index);
                DisplayPeer peer = listModel.getElementAt(index);
                // A peer view flagged as a broadcast target turns the click into an all-peers
                // action set instead of one for that single user.
                PeerActionTarget target = peer.view.isBroadcastTarget()
                        ? PeerActionTarget.ALL_PEERS
                        : PeerActionTarget.SINGLE_PEER;
                showPeerActions(peer, target, e.getX(), e.getY());
            }
        });

        // The listener is registered before the first refresh, and every refresh rebuilds the full
        // list, so the list stays current.
        connectionManager.addPeerListener(this);
        refreshFromPresence();
    }

    private void showPeerActions(DisplayPeer peer, PeerActionTarget target, int x, int y) {
        // Builds a new popup on every click, with one submenu per plugin group and one item per
        // action.
        JPopupMenu popup = new JPopupMenu();
        PeerActionBroker broker = connectionManager.getPeerActionBroker();
        // The target is fixed here and captured by every item's handler, so all choices in this
        // popup act on the same peer or on everyone.
        PeerTarget peerTarget = target == PeerActionTarget.ALL_PEERS
                ? new PeerTarget.All()
                : new PeerTarget.Single(peer.view);
        for (GroupedPeerActions group : broker.getAllActionsFor(target)) {
            JMenu pluginMenu = new JMenu(group.pluginDisplayName());
            for (PeerAction action : group.actions()) {
                JMenuItem item = new JMenuItem(action.getLabel());
                item.addActionListener(e -> {
                    // Marks the owning plugin as active before its handler runs, in that order.
                    broker.setActivePlugin(group.pluginId());
                    action.getHandler().run(peerTarget);
                });
                pluginMenu.add(item);
            }
            popup.add(pluginMenu);
        }
        // Counts plugin submenus, not items, so the popup appears whenever the broker returns at
        // least one group.
        if (popup.getComponentCount() > 0) {
            popup.show(userList, x, y);
        }
    }

    @Override
    public void onPeersChanged(List<User> peers) {
        // The passed list is not used; the panel re-reads the presence service's views instead.
        refreshFromPresence();
    }

    private void refreshFromPresence() {
        // Work is queued on the Swing event thread, so the model is only touched there; until the
        // queued task runs after construction, the list is empty.
        SwingUtilities.invokeLater(() -> {
            listModel.clear();
            for (UserPeerView view : connectionManager.getPresenceService().listPeerViews()) {
                listModel.addElement(new DisplayPeer(view));
            }
        });
    }

    /**
     * Wraps a peer view so the list's text comes from its display name.
     */
    private record DisplayPeer(UserPeerView view) {

        @Override
        public String toString() {
            return view.getDisplayName();
        }

        User toUser() {
            return new User(
                view.getDisplayName(),
                view.getInetAddress().orElse(null),
                System.currentTimeMillis(),
                view.getInstanceId()
            );
        }
    }
}
