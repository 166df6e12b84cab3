/*
 * Resolves the application's data directory and exposes fixed subpaths under it for plugins,
 * cache, logs and the config file. The root comes from the CYLERO_HOME variable. Failing that, it
 * is a .cylero folder next to the checkout, found from the code location; otherwise it is cylero
 * in the user's home. The config loader is created lazily and cached on each instance.
 */
package cylero.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;

public final class CyleroHome {
    /**
     * Computed during class initialization, so the environment and code location are read once and
     * later changes are not seen.
     */
    private static final CyleroHome DEFAULT = new CyleroHome(resolveRoot());

    private final Path root;
    private ConfigLoader configLoader;

    private CyleroHome(Path root) {
        this.root = root.normalize().toAbsolutePath();
    }

    public static CyleroHome get() {
        return DEFAULT;
    }

    public static CyleroHome open(Path root) {
        return new CyleroHome(root);
    }

    public static Path resolveRoot() {
        String env = System.getenv("CYLERO_HOME");
        if (env != null && !env.isBlank()) {
            return expandUserHome(env.trim());
        }

        // Default: .cylero next to the clone (same directory as plugins.registry.json).
        Path inRepo = dataDirNextToClone();
        if (inRepo != null) {
            return inRepo;
        }

        // Last resort: cylero under the user's home directory.
        return Paths.get(System.getProperty("user.home"), "cylero");
    }

    private static Path dataDirNextToClone() {
        try {
            CodeSource source = CyleroHome.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }

            Path dir = Paths.get(source.getLocation().toURI());
            if (Files.isRegularFile(dir)) {
                dir = dir.getParent();
            }

            // Checks the starting directory and up to five ancestors; for classes in
            // /a/b/target/classes it tries classes, target, b, a and /, and stops early when the
            // parent becomes null.
            for (int i = 0; i < 6 && dir != null; i++, dir = dir.getParent()) {
                if (Files.isRegularFile(dir.resolve("plugins.registry.json"))) {
                    return dir.resolve(".cylero");
                }
            }
        } catch (Exception ignored) {
            // Any failure, such as a location URI that is not a file path, means no checkout is
            // found.
            return null;
        }
        return null;
    }

    private static Path expandUserHome(String path) {
        if (path.startsWith("~/")) {
            // Only ~ and the ~/ prefix are expanded; a form like ~name is taken as a literal
            // relative path.
            return Paths.get(System.getProperty("user.home"), path.substring(2));
        }
        if ("~".equals(path)) {
            return Paths.get(System.getProperty("user.home"));
        }
        return Paths.get(path);
    }

    public Path rootDirectory() {
        return root;
    }

    public Path pluginsDirectory() {
        return root.resolve("plugins");
    }

    public Path cacheDirectory() {
        return root.resolve("cache");
    }

    public Path logsDirectory() {
        return root.resolve("logs");
    }

    public Path configFile() {
        return root.resolve("config.properties");
    }

    public ConfigLoader config() throws IOException {
        // Loaded on the first call and reused afterwards, so later edits to the file on disk are
        // not re-read.
        if (configLoader == null) {
            configLoader = new ConfigLoader(root);
            configLoader.loadOrCreateDefaults();
        }
        return configLoader;
    }

    public void ensureLayout() throws IOException {
        Files.createDirectories(pluginsDirectory());
        Files.createDirectories(cacheDirectory());
        Files.createDirectories(logsDirectory());
        config();
    }
}
