/*
 * Remembers, per plugin, which peer the user is looking at; clear drops that focus when the
 * plugin's tab is no longer the active one.
 */
package cylero.application.activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PeerActivityFocus {

    private final Map<String, String> focusedPeerByPlugin = new ConcurrentHashMap<>();

    public void clear(String pluginId) {
        focusedPeerByPlugin.remove(pluginId);
    }
}
