/*
 * Wraps the shared PeerActionBroker with a fixed plugin id, so every action registered through it
 * lands under that plugin; it neither registers the plugin nor changes the active one.
 */
package cylero.application.peeractions;

import cylero.api.plugin.PeerActionsRegistrar;

/**
 * Implementation of PeerActionsRegistrar handed to plugins. Delegates to PeerActionBroker with the plugin's ID.
 */
public final class PluginPeerActionsRegistrar implements PeerActionsRegistrar {

    private final PeerActionBroker broker;
    private final String pluginId;

    public PluginPeerActionsRegistrar(PeerActionBroker broker, String pluginId) {
        this.broker = broker;
        this.pluginId = pluginId;
    }

    @Override
    public void register(PeerAction action) {
        broker.registerAction(pluginId, action);
    }
}
