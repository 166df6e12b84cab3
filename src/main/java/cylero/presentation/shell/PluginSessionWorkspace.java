/*
 * Assembles a plugin's workspace. The routing panel sits at the top, with the optional plugin
 * toolbar stacked beneath it. The session tab bar and the framed body area fill the rest. The
 * workspace owns the tab bar and the body host and gives them out through getters, so callers can
 * add tabs and swap body content. The routing panel is supplied by the caller and returned as
 * given.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Plugin workspace: routing panel and optional toolbar on top,
 * session tab bar and session body below.
 */
public final class PluginSessionWorkspace extends JPanel {

    private final PluginRoutingPanel routingPanel;
    private final SessionTabBar sessionTabBar = new SessionTabBar();
    /**
     * Callers put session content here; it is displayed inside a SessionBodyChrome frame.
     */
    private final JPanel bodyHost = new JPanel(new BorderLayout());

    public PluginSessionWorkspace(PluginRoutingPanel routingPanel, JComponent pluginToolbar) {
        this.routingPanel = routingPanel;
        setLayout(new BorderLayout(0, 0));

        /* Routing panel and toolbar stacked above the session tabs and body. */
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.add(routingPanel);
        // Without a toolbar, the routing panel sits directly above the session tabs.
        if (pluginToolbar != null) {
            top.add(pluginToolbar);
        }
        add(top, BorderLayout.NORTH);

        JPanel sessionColumn = new JPanel(new BorderLayout(0, 0));
        sessionColumn.add(sessionTabBar.getPanel(), BorderLayout.NORTH);
        sessionColumn.add(new SessionBodyChrome(bodyHost), BorderLayout.CENTER);
        add(sessionColumn, BorderLayout.CENTER);
    }

    public PluginRoutingPanel getRoutingPanel() {
        return routingPanel;
    }

    public SessionTabBar getSessionTabBar() {
        return sessionTabBar;
    }

    /**
     * Content added here appears below the tab bar, framed by the top edge line and padding.
     */
    public JPanel getBodyHost() {
        return bodyHost;
    }
}
