/*
 * Lists, per plugin kind, which transports may be offered when sending to everyone versus to one
 * peer; the returned lists are immutable and keep the order written here.
 */
package cylero.application.messaging;

import java.util.List;

/**
 * Application layer: which transports each plugin is allowed to offer per destination split.
 */
public final class PluginTransportCatalog {

    public enum PluginKind {
        CHAT,
        SCREEN_CAST,
        PING
    }

    private PluginTransportCatalog() {
    }

    public static List<TransportMode> forBroadcast(PluginKind kind) {
        return switch (kind) {
            case CHAT -> List.of(
                    TransportMode.MULTICAST_UDP,
                    TransportMode.UNICAST_UDP,
                    TransportMode.TCP
            );
            // Screen cast and ping never offer TCP when sending to everyone.
            case SCREEN_CAST, PING -> List.of(
                    TransportMode.MULTICAST_UDP,
                    TransportMode.UNICAST_UDP
            );
        };
    }

    public static List<TransportMode> forSinglePeer(PluginKind kind) {
        return switch (kind) {
            // Multicast is never offered for a single peer, and ping to one peer only uses UDP
            // unicast.
            case CHAT, SCREEN_CAST -> List.of(
                    TransportMode.UNICAST_UDP,
                    TransportMode.TCP
            );
            case PING -> List.of(TransportMode.UNICAST_UDP);
        };
    }
}
