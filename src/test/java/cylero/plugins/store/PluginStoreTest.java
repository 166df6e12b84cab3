/*
 * PluginStore with a registry present mirrors installs and removals into the catalog folder and
 * plugins.registry.json, keeping the entries it does not touch.
 */
package cylero.plugins.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PluginStoreTest {

    /**
     * The temporary folder is the root that holds both plugins.registry.json and the .cylero home
     * below it.
     */
    @TempDir
    Path clone;

    /**
     * Reads the "plugins" array of the registry, parsing the file fresh on each call so every
     * check sees what is on disk.
     */
    private JsonArray entries(Path registry) throws Exception {
        return JsonParser.parseString(Files.readString(registry)).getAsJsonObject().getAsJsonArray("plugins");
    }

    @Test
    void installAndRemoveAreMirroredIntoTheCatalog() throws Exception {
        // The existing entry has an extra field, 42, that the store does not set; it must survive
        // both writes.
        Path registry = Files.writeString(clone.resolve("plugins.registry.json"),
                "{\"plugins\":[{\"id\":\"other\",\"file\":\"other.jar\",\"extra\":42}]}");
        Path home = clone.resolve(".cylero");
        // The registry sits in home's parent, where locateFromHome is expected to find it;
        // orElseThrow fails the test if no catalog is found.
        PluginStore store = new PluginStore(home.resolve("plugins"), home.resolve("cache"),
                PluginCatalog.locateFromHome(home).orElseThrow());
        Path source = Files.write(clone.resolve("chat.jar"), new byte[] {1, 2, 3});

        Path installed = store.installFromFile(source);
        // The second install of the same file must not add a second registry entry, so the array
        // holds two entries: the existing one plus chat.
        store.installFromFile(source);
        Path catalogCopy = clone.resolve(".cylero/jar-catalog/chat.jar");
        assertTrue(Files.isRegularFile(catalogCopy));
        JsonArray afterInstall = entries(registry);
        assertEquals(2, afterInstall.size());
        // Index 1 shows the new entry is appended after the one already there.
        JsonObject entry = afterInstall.get(1).getAsJsonObject();
        assertEquals("chat", entry.get("id").getAsString());
        assertEquals("chat.jar", entry.get("file").getAsString());
        // The path is relative to the folder holding the registry: .cylero/jar-catalog.
        assertEquals(".cylero/jar-catalog", entry.get("path").getAsString());

        // A metadata file is placed next to the installed JAR so that remove has to delete it as
        // well.
        Files.writeString(Path.of(installed + ".plugin.meta"), "identifier=chat\n");
        store.remove(installed);
        assertFalse(Files.exists(installed));
        assertFalse(Files.exists(Path.of(installed + ".plugin.meta")));
        assertFalse(Files.exists(catalogCopy));
        JsonArray afterRemove = entries(registry);
        assertEquals(1, afterRemove.size());
        // Removal drops only the chat entry; the other entry keeps its extra value 42.
        assertEquals(42, afterRemove.get(0).getAsJsonObject().get("extra").getAsInt());
    }
}
