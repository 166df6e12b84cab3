/*
 * Writes a plugin's identifier, names, author, version and a derived arquivoId as a Java
 * properties file whose path is the JAR path with .plugin.meta appended. PluginStore reads the
 * same keys back and deletes this file together with the JAR.
 */
package cylero.plugins.store;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import cylero.models.Plugin;

/**
 * Grava {@code <plugin>.jar.plugin.meta} ao lado do JAR na pasta de plugins.
 */
public final class PluginMetadataWriter {

    public void write(Plugin plugin, Path jarPath) throws IOException {
        Path meta = metaPathFor(jarPath);
        Properties p = new Properties();
        // Properties rejects null values, so a null from any of these getters makes setProperty
        // throw NullPointerException.
        p.setProperty("identifier", plugin.getIdentifier());
        p.setProperty("name", plugin.getName());
        p.setProperty("displayName", plugin.getDisplayName());
        p.setProperty("author", plugin.getAuthor());
        p.setProperty("version", plugin.getVersion());
        String arquivoId = deriveArquivoId(jarPath, plugin);
        p.setProperty("arquivoId", arquivoId);
        // newOutputStream with no options creates or truncates the file, so a second write
        // replaces the earlier sidecar.
        try (OutputStream out = Files.newOutputStream(meta)) {
            p.store(out, "Cylero plugin metadata");
        }
    }

    static Path metaPathFor(Path jarPath) {
        return Path.of(jarPath.toString() + ".plugin.meta");
    }

    /**
     * Strips .jar and then a leading cylero. prefix: cylero.chat.jar gives chat, and chat.jar
     * gives chat. A name not ending in .jar falls back to the plugin identifier.
     */
    private static String deriveArquivoId(Path jarPath, Plugin plugin) {
        String file = jarPath.getFileName().toString();
        if (file.endsWith(".jar")) {
            String base = file.substring(0, file.length() - 4);
            if (base.startsWith("cylero.")) {
                return base.substring("cylero.".length());
            }
            return base;
        }
        return plugin.getIdentifier();
    }
}
