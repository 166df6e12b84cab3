/*
 * Argument given to a PeerActionHandler: Single carries the chosen peer's view, and All carries no
 * data because it means every peer.
 */
package cylero.application.peeractions;

import cylero.application.presence.UserPeerView;

/**
 * Payload passed to the plugin handler when a peer action is invoked.
 */
public sealed interface PeerTarget permits PeerTarget.Single, PeerTarget.All {

    record Single(UserPeerView peer) implements PeerTarget {
    }

    record All() implements PeerTarget {
    }
}
