/*
 * ensureLayout creates the data folder's plugins, cache and logs folders and its config file.
 */
package cylero.platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs with CYLERO_HOME pointing at a temporary folder.
 */
class CyleroHomeTest {

    @Test
    void ensureLayoutCreatesTheDataFolder(@TempDir Path dir) throws Exception {
        // The "home" folder does not exist yet, so ensureLayout has to create it along with its
        // subfolders.
        Path root = dir.resolve("home");
        CyleroHome.open(root).ensureLayout();
        for (String folder : new String[] {"plugins", "cache", "logs"}) {
            assertTrue(Files.isDirectory(root.resolve(folder)));
        }
        // Only this one key is checked in the new config.properties.
        assertTrue(Files.readString(root.resolve("config.properties")).contains("migration.cwdPluginsPrompt=true"));
    }
}
