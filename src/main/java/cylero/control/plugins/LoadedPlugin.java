/*
 * A plugin together with the class loader of the JAR it came from, so its own message classes can
 * be resolved when a message is deserialized.
 */
package cylero.control.plugins;

import cylero.models.Plugin;

final class LoadedPlugin {

    private final Plugin plugin;
    private final ClassLoader classLoader;

    LoadedPlugin(Plugin plugin, ClassLoader classLoader) {
        this.plugin = plugin;
        this.classLoader = classLoader;
    }

    Plugin getPlugin() {
        return plugin;
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }
}
