package cylero.application.peeractions;

import java.util.List;

/**
 * Broker action list of a single plugin, grouped by plugin ID for display.
 */
public record GroupedPeerActions(
        String pluginId,
        String pluginDisplayName,
        List<PeerAction> actions
) {
}
