/*
 * Callback type a PeerAction runs, receiving a single-peer or all-peers target.
 */
package cylero.application.peeractions;

/**
 * Callback run when a peer action is invoked.
 */
@FunctionalInterface
public interface PeerActionHandler {
    void run(PeerTarget target);
}
