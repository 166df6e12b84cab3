/*
 * Mirror of installed plugin JARs in plugins.registry.json, the file that marks a clone whose data
 * folder .cylero sits beside it. The catalog keeps its JAR copies in .cylero/jar-catalog next to
 * the registry. upsert replaces the entry with the same id or appends it, and removeMatchingJar
 * drops the entries whose file is the given JAR; both write the registry back with every other
 * entry and field kept as read.
 */
package cylero.plugins.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class PluginCatalog {

    public static final String REGISTRY_FILE = "plugins.registry.json";
    public static final String CATALOG_PATH = ".cylero/jar-catalog";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One plugin in the registry; path is the catalog folder relative to the registry. */
    public record Entry(String id, String path, String type, String file, String category) {
    }

    private PluginCatalog() {
    }

    public static Optional<Path> locateFromHome(Path homeRoot) {
        Path registry = homeRoot.toAbsolutePath().resolveSibling(REGISTRY_FILE);
        return Files.isRegularFile(registry) ? Optional.of(registry) : Optional.empty();
    }

    public static Path catalogDirectory(Path registryFile) {
        return registryFile.toAbsolutePath().resolveSibling(CATALOG_PATH);
    }

    public static String stemOf(String fileName) {
        return fileName.endsWith(".jar") ? fileName.substring(0, fileName.length() - 4) : fileName;
    }

    public static void upsert(Path registryFile, Entry entry) throws IOException {
        JsonObject registry = read(registryFile);
        JsonArray plugins = pluginsOf(registry);
        JsonElement element = GSON.toJsonTree(entry);
        for (int i = 0; i < plugins.size(); i++) {
            if (hasValue(plugins.get(i), "id", entry.id())) {
                plugins.set(i, element);
                write(registryFile, registry);
                return;
            }
        }
        plugins.add(element);
        write(registryFile, registry);
    }

    public static void removeMatchingJar(Path registryFile, String jarFileName) throws IOException {
        JsonObject registry = read(registryFile);
        JsonArray plugins = pluginsOf(registry);
        for (int i = plugins.size() - 1; i >= 0; i--) {
            if (hasValue(plugins.get(i), "file", jarFileName)) {
                plugins.remove(i);
            }
        }
        write(registryFile, registry);
    }

    private static JsonArray pluginsOf(JsonObject registry) {
        if (!registry.has("plugins") || !registry.get("plugins").isJsonArray()) {
            registry.add("plugins", new JsonArray());
        }
        return registry.getAsJsonArray("plugins");
    }

    private static boolean hasValue(JsonElement element, String key, String value) {
        if (!element.isJsonObject()) {
            return false;
        }
        JsonElement field = element.getAsJsonObject().get(key);
        return field != null && field.isJsonPrimitive() && field.getAsString().equals(value);
    }

    private static JsonObject read(Path registryFile) throws IOException {
        try (Reader in = Files.newBufferedReader(registryFile, StandardCharsets.UTF_8)) {
            JsonElement root = GSON.fromJson(in, JsonElement.class);
            return root != null && root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        }
    }

    private static void write(Path registryFile, JsonObject registry) throws IOException {
        try (Writer out = Files.newBufferedWriter(registryFile, StandardCharsets.UTF_8)) {
            GSON.toJson(registry, out);
            out.write(System.lineSeparator());
        }
    }
}
