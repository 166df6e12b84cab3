/*
 * Keeps key-value settings in a config.properties file under a given root. It loads the file if
 * present, or else writes a fresh one with defaults, and saves every boolean change immediately.
 */
package cylero.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class ConfigLoader {
    private final Path configFile;
    private final Properties properties = new Properties();

    public ConfigLoader(Path homeRoot) {
        this.configFile = homeRoot.resolve("config.properties");
    }

    /**
     * When the file is missing, only the prompt key is set to true before writing, so the done key
     * is absent and reads as its default.
     */
    public void loadOrCreateDefaults() throws IOException {
        if (Files.isRegularFile(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                properties.load(in);
            }
        } else {
            properties.setProperty("migration.cwdPluginsPrompt", "true");
            store();
        }
    }

    public void store() throws IOException {
        // Parent directories are created so the first write works in a new home; the whole file is
        // rewritten on each call.
        Files.createDirectories(configFile.getParent());
        try (OutputStream out = Files.newOutputStream(configFile)) {
            properties.store(out, "Cylero configuration");
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String v = properties.getProperty(key);
        if (v == null) {
            return defaultValue;
        }
        // Only "true", in any letter case and after trimming, counts as true; a present but
        // different value such as "yes" gives false, not the default.
        return "true".equalsIgnoreCase(v.trim());
    }

    public void setBoolean(String key, boolean value) throws IOException {
        properties.setProperty(key, value ? "true" : "false");
        store();
    }

    public boolean isMigrationCwdPluginsDone() {
        return getBoolean("migration.cwdPluginsDone", false);
    }

    public void setMigrationCwdPluginsDone(boolean done) throws IOException {
        setBoolean("migration.cwdPluginsDone", done);
    }

    public boolean isMigrationCwdPluginsPromptEnabled() {
        return getBoolean("migration.cwdPluginsPrompt", true);
    }

    public void setMigrationCwdPluginsPromptEnabled(boolean enabled) throws IOException {
        setBoolean("migration.cwdPluginsPrompt", enabled);
    }
}
