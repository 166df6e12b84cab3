/*
 * Target kinds matched by PeerAction.supports when the broker filters actions.
 */
package cylero.application.peeractions;

/**
 * What kind of target a peer action applies to.
 */
public enum PeerActionTarget {
    SINGLE_PEER,
    ALL_PEERS
}
