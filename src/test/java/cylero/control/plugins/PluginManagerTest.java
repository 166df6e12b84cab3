/*
 * PluginManager.handleMessage hands a message to the plugins whose getMessages match it, and a
 * public one also to the plugins that receive all types; one holding other classes is not read.
 */
package cylero.control.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import cylero.models.Messages.Message;
import cylero.models.Plugin;
import cylero.testsupport.RecordingPlugin;
import cylero.testsupport.TestPlugins;

class PluginManagerTest {

    @Test
    void messagesReachTheMatchingPluginsAndPublicOnesThoseTakingAllTypes() throws Exception {
        TestPlugins.installRecordingJar();
        PluginManager manager = new PluginManager();
        manager.loadPlugins(null, plugin -> null);
        RecordingPlugin matching = find(manager, RecordingPlugin.ID);
        RecordingPlugin allTypes = find(manager, "test.all");

        manager.handleMessage(new RecordingPlugin.PingMessage().toByteArray());
        assertEquals("message:PingMessage", matching.events.poll());
        assertNull(allTypes.events.poll());

        manager.handleMessage(new RecordingPlugin.NoteMessage(true).toByteArray());
        assertEquals("message:NoteMessage", allTypes.events.poll());
        assertNull(matching.events.poll());

        manager.handleMessage(new RecordingPlugin.NoteMessage(false).toByteArray());
        assertNull(allTypes.events.poll());
        assertNull(matching.events.poll());

        // Only the program's, the plugins' and java.base classes are read from the network.
        manager.handleMessage(new PointMessage().toByteArray());
        assertNull(allTypes.events.poll());
    }

    static class PointMessage extends Message {
        final Object point = new java.awt.Point(1, 2);

        PointMessage() {
            super(true);
        }
    }

    private static RecordingPlugin find(PluginManager manager, String id) {
        for (Plugin plugin : manager.getLoadedPlugins()) {
            if (plugin.getIdentifier().equals(id)) {
                return (RecordingPlugin) plugin;
            }
        }
        throw new AssertionError("plugin not loaded: " + id);
    }
}
