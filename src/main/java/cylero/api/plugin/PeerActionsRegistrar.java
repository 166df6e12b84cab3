/*
 * Handed to a plugin in installPeerActions; each action registered here is offered when a user in
 * the peer list is clicked.
 */
package cylero.api.plugin;

import cylero.application.peeractions.PeerAction;

public interface PeerActionsRegistrar {

    void register(PeerAction action);
}
