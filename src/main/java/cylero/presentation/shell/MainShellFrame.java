/*
 * Main window built after login: it creates the ConnectionManager for the given name and port and
 * loads plugins through PluginManager. It lays out tabs (gallery, settings and plugin tabs) in the
 * centre, the network users panel on the east and a status line at the bottom. Tab events feed the
 * connection layer: the active plugin tab becomes the broker's active plugin, and accepted invites
 * open the plugin's tab. Closing the window goes through exit, which shuts connections down before
 * ending the JVM.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import cylero.api.plugin.ShellPluginWorkspace;
import cylero.control.ConnectionManager;
import cylero.control.plugins.PluginManager;
import cylero.models.Plugin;

/**
 * Janela principal: abas de plugins e configurações, usuários da rede à direita.
 */
public final class MainShellFrame extends JFrame implements ShellHost {

    /**
     * One manager per window, shared with ConnectionManager, the tab callbacks and the gallery
     * lookups.
     */
    private final PluginManager pluginManager = new PluginManager();
    private final ConnectionManager connectionManager;
    private final NetworkUsersPanel networkUsersPanel;
    private final TabWorkspacePanel tabWorkspace;
    private final PluginGalleryPanel galleryPanel;
    private final SettingsPanel settingsPanel;
    private final JLabel statusLabel = new JLabel(" ");

    /**
     * Cria a janela principal após login.
     *
     * @param userName nome local
     * @param port porta local
     */
    public MainShellFrame(String userName, int port) {
        setTitle("Cylero");
        // Closing is routed through exit() instead of the default action, so connections are shut
        // down first.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });

        // Created first because the settings panel, users panel and plugin workspaces all take it.
        this.connectionManager = new ConnectionManager(userName, pluginManager, port);
        this.settingsPanel = new SettingsPanel(connectionManager);
        settingsPanel.setSettingsListener(this::onIdentityApplied);
        // The gallery gets a no-op handler because TabWorkspacePanel needs it first; the real
        // handler is set once tabWorkspace exists.
        PluginGalleryPanel gallery = new PluginGalleryPanel((pluginId, title) -> { });
        this.tabWorkspace = new TabWorkspacePanel(gallery, settingsPanel);
        this.galleryPanel = gallery;
        galleryPanel.setOpenHandler(this::openPluginTabFromGallery);
        this.networkUsersPanel = new NetworkUsersPanel(connectionManager);

        ShellMenuBar menuBar = new ShellMenuBar();
        setJMenuBar(menuBar);

        JPanel center = new JPanel(new BorderLayout());
        center.add(tabWorkspace.getRootPanel(), BorderLayout.CENTER);

        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(networkUsersPanel, BorderLayout.EAST);

        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        statusPanel.add(statusLabel);
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        // Every loaded plugin other than the active one has its peer activity focus cleared; a
        // null id clears all of them and leaves the broker's active plugin unchanged.
        tabWorkspace.setOnActivePluginChanged(activeId -> {
            if (activeId != null) {
                connectionManager.getPeerActionBroker().setActivePlugin(activeId);
            }
            for (Plugin plugin : pluginManager.getLoadedPlugins()) {
                String pid = plugin.getIdentifier();
                if (activeId == null || !activeId.equals(pid)) {
                    connectionManager.getPeerActivityFocus().clear(pid);
                }
            }
        });
        tabWorkspace.setOnSettingsTabSelected(settingsPanel::onTabSelected);
        tabWorkspace.setOnPluginTabClosed(pluginManager::notifyShellTabClosed);
        connectionManager.setInviteAcceptedUiListener(this::focusPluginTab);
        // Plugins load after the tab callbacks are in place, and the gallery and settings panel
        // receive the same list.
        loadPlugins();
        updateStatus(userName, port);

        setLocationByPlatform(false);
        UiGeometry.installCenterOnShow(this);
        pack();
        // pack lays out the children first; the fixed 1024x768 size then replaces the packed size.
        setSize(1024, 768);
    }

    /**
     * Posiciona no centro da tela e exibe a janela.
     */
    public void showOnScreen() {
        UiGeometry.centerOnScreen(this);
        setVisible(true);
        SwingUtilities.invokeLater(() -> UiGeometry.centerOnScreen(this));
    }

    private void loadPlugins() {
        // Each plugin gets its own ShellPluginWorkspace holding the connection services, the tab
        // workspace and this frame as host.
        pluginManager.loadPlugins(connectionManager, plugin ->
                new ShellPluginWorkspace(
                        plugin.getIdentifier(),
                        plugin,
                        connectionManager,
                        connectionManager.getPeerActionBroker(),
                        connectionManager.getInviteInboxService(),
                        tabWorkspace,
                        this));
        List<Plugin> plugins = pluginManager.getLoadedPlugins();
        galleryPanel.setPlugins(plugins);
        settingsPanel.setLoadedPlugins(plugins);
    }

    private void updateStatus(String userName, int port) {
        setStatusMessage("Conectado na rede · porta " + port + " · você: " + userName);
    }

    private void openPluginTabFromGallery(String pluginId, String title) {
        // content is null when no loaded plugin has that id or the plugin bound none, and null is
        // still passed to openOrFocusTab.
        JComponent content = pluginManager.getLoadedPlugins().stream()
                .filter(plugin -> plugin.getIdentifier().equals(pluginId))
                .findFirst()
                .map(Plugin::getShellWorkspaceContent)
                .orElse(null);
        tabWorkspace.openOrFocusTab(pluginId, title, content);
        // Set directly so that opening from the gallery or from an invite marks the plugin active,
        // even when no tab-change callback fires.
        connectionManager.getPeerActionBroker().setActivePlugin(pluginId);
    }

    /**
     * Abre (ou foca) a aba do plugin; usado quando um Invite é aceito.
     *
     * @param pluginId identificador do plugin
     */
    private void focusPluginTab(String pluginId) {
        // The raw id is used as the title when no loaded plugin matches.
        String title = pluginManager.getLoadedPlugins().stream()
                .filter(plugin -> plugin.getIdentifier().equals(pluginId))
                .map(Plugin::getDisplayName)
                .findFirst()
                .orElse(pluginId);
        openPluginTabFromGallery(pluginId, title);
    }

    /**
     * Encerra o shell (conexões + JVM).
     */
    @Override
    public void exit() {
        // Connections shut down before the window is disposed; System.exit then ends the JVM, so
        // nothing after this call runs.
        connectionManager.shutdownGracefully();
        setVisible(false);
        dispose();
        System.exit(0);
    }

    /**
     * setUserName already refreshes the status with the manager's port; updateStatus then rewrites
     * it with the port passed by the settings panel.
     */
    private void onIdentityApplied(String userName, int port) {
        setUserName(userName);
        updateStatus(userName, port);
    }

    @Override
    public void setUserName(String userName) {
        connectionManager.setUserName(userName);
        updateStatus(userName, connectionManager.getPort());
    }

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public void setStatusMessage(String message) {
        statusLabel.setText(message);
    }
}
