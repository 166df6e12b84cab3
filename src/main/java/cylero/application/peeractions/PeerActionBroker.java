/*
 * Stores peer actions registered by plugins, keyed by plugin id. It answers which actions apply to
 * a target, either for the active plugin only or for all plugins grouped by display name.
 * registerPlugin creates the plugin's entry and makes the first one active, and registerAction
 * adds actions, creating the entry if needed. clearPlugin drops both actions and name and moves
 * the active selection elsewhere when needed. Lists returned to callers are unmodifiable snapshots
 * built by filterActions.
 */
package cylero.application.peeractions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Peer action registry by plugin id.
 */
public final class PeerActionBroker {

    private final Map<String, List<PeerAction>> actionsByPlugin = new ConcurrentHashMap<>();
    private final Map<String, String> displayNameByPlugin = new ConcurrentHashMap<>();
    private volatile String activePluginId;

    public void registerPlugin(String pluginId) {
        // putIfAbsent keeps any actions already added through registerAction before the plugin
        // itself was registered.
        actionsByPlugin.putIfAbsent(pluginId, new CopyOnWriteArrayList<>());
        if (activePluginId == null) {
            activePluginId = pluginId;
        }
    }

    /**
     * Records a plugin's human-readable name for grouped display.
     */
    public void registerPluginMetadata(String pluginId, String displayName) {
        displayNameByPlugin.put(pluginId, displayName);
    }

    public void setActivePlugin(String pluginId) {
        activePluginId = pluginId;
    }

    public String getActivePluginId() {
        return activePluginId;
    }

    public void registerAction(String pluginId, PeerAction action) {
        // Unlike registerPlugin, this never sets the active plugin.
        actionsByPlugin.computeIfAbsent(pluginId, k -> new CopyOnWriteArrayList<>()).add(action);
    }

    /**
     * Returns actions from the currently active plugin matching the given target.
     */
    public List<PeerAction> getActionsFor(PeerActionTarget target) {
        if (activePluginId == null) {
            return List.of();
        }
        return filterActions(actionsByPlugin.getOrDefault(activePluginId, List.of()), target);
    }

    /**
     * Returns grouped actions from all registered plugins, filtered by target. Plugins with no matching actions are
     * omitted. Group order is alphabetical by display name.
     */
    public List<GroupedPeerActions> getAllActionsFor(PeerActionTarget target) {
        List<GroupedPeerActions> groups = new ArrayList<>();
        List<String> pluginIds = new ArrayList<>(actionsByPlugin.keySet());
        // Falls back to the plugin id when no display name was recorded; comparison is plain
        // case-sensitive String order, so a name like Zoom sorts before an id like chat.
        pluginIds.sort(Comparator.comparing(id -> displayNameByPlugin.getOrDefault(id, id)));
        for (String pluginId : pluginIds) {
            List<PeerAction> filtered = filterActions(
                    actionsByPlugin.getOrDefault(pluginId, List.of()), target);
            if (!filtered.isEmpty()) {
                groups.add(new GroupedPeerActions(
                        pluginId, displayNameByPlugin.getOrDefault(pluginId, pluginId), filtered));
            }
        }
        return Collections.unmodifiableList(groups);
    }

    private static List<PeerAction> filterActions(List<PeerAction> registered, PeerActionTarget target) {
        List<PeerAction> filtered = new ArrayList<>();
        for (PeerAction action : registered) {
            if (action.supports(target)) {
                filtered.add(action);
            }
        }
        return Collections.unmodifiableList(filtered);
    }

    public void clearPlugin(String pluginId) {
        actionsByPlugin.remove(pluginId);
        displayNameByPlugin.remove(pluginId);
        if (pluginId.equals(activePluginId)) {
            // The replacement is whichever remaining plugin the ConcurrentHashMap iteration yields
            // first, or null when none remain.
            activePluginId = actionsByPlugin.keySet().stream().findFirst().orElse(null);
        }
    }
}
