/*
 * PluginWorkspace of the main window. Building it joins the plugin to the shell: the plugin's id
 * and display name go to the peer action broker, the plugin registers its peer actions, and an
 * accepted invite for its id reaches onInviteAccepted and then the UI, which opens its tab.
 */
package cylero.api.plugin;

import cylero.application.invites.InviteInboxService;
import cylero.application.peeractions.PeerActionBroker;
import cylero.application.peeractions.PluginPeerActionsRegistrar;
import cylero.control.ConnectionManager;
import cylero.models.Plugin;
import cylero.presentation.shell.ShellHost;
import cylero.presentation.shell.TabWorkspacePanel;

public final class ShellPluginWorkspace implements PluginWorkspace {

    private final String pluginId;
    private final Plugin plugin;
    private final TabWorkspacePanel tabWorkspace;
    private final ShellHost shellHost;

    public ShellPluginWorkspace(String pluginId,
                                Plugin plugin,
                                ConnectionManager connectionManager,
                                PeerActionBroker broker,
                                InviteInboxService inviteInbox,
                                TabWorkspacePanel tabWorkspace,
                                ShellHost shellHost) {
        this.pluginId = pluginId;
        this.plugin = plugin;
        this.tabWorkspace = tabWorkspace;
        this.shellHost = shellHost;
        broker.registerPlugin(pluginId);
        broker.registerPluginMetadata(pluginId, plugin.getDisplayName());
        plugin.installPeerActions(new PluginPeerActionsRegistrar(broker, pluginId));
        inviteInbox.setInviteHandler(pluginId, invite -> {
            plugin.onInviteAccepted(invite);
            connectionManager.notifyInviteAcceptedForUi(pluginId);
        });
    }

    @Override
    public void openOrFocusTab() {
        tabWorkspace.openOrFocusTab(pluginId, plugin.getDisplayName(), plugin.getShellWorkspaceContent());
    }

    @Override
    public void setStatusMessage(String message) {
        shellHost.setStatusMessage(message);
    }
}
