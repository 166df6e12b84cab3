/*
 * Copies plugin jars and their meta files from a plugins folder in the working directory into the
 * home plugins directory. This is attempted on any run where the config's done flag is not yet
 * set. Each path that returns normally sets the done flag. Declining or skipping the copy also
 * turns off the prompt flag.
 */
package cylero.platform;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

public final class LegacyPluginMigration {
    private LegacyPluginMigration() {
    }

    public static void maybeMigrateFromLegacyCwd() throws IOException {
        CyleroHome home = CyleroHome.get();
        ConfigLoader config = home.config();
        // Once the done flag is stored, later runs skip every check.
        if (config.isMigrationCwdPluginsDone()) {
            return;
        }
        Path legacyDir = Path.of(System.getProperty("user.dir"), "plugins").normalize();
        Path targetDir = home.pluginsDirectory();
        boolean legacyHasJars = hasJarFiles(legacyDir);
        boolean targetEmpty = !hasJarFiles(targetDir);

        // A copy is offered only when the old folder has jars and the new one has none, so jars
        // already in the home directory are left alone.
        if (legacyHasJars && targetEmpty) {
            boolean copy = false;
            // In a headless environment, or with the prompt disabled, copy stays false and no
            // files are moved.
            if (!GraphicsEnvironmentHelper.isHeadless() && config.isMigrationCwdPluginsPromptEnabled()) {
                int choice = JOptionPane.showConfirmDialog(
                        null,
                        "Encontramos plugins na pasta antiga (" + legacyDir + ").\nCopiar para " + targetDir + "?",
                        "Migração de plugins",
                        JOptionPane.YES_NO_OPTION
                );
                copy = choice == JOptionPane.YES_OPTION;
            }

            if (copy) {
                copyJarsAndMeta(legacyDir, targetDir);
            } else {
                // Declining or skipping turns the prompt off as well as marking the migration
                // done.
                config.setMigrationCwdPluginsPromptEnabled(false);
            }
            config.setMigrationCwdPluginsDone(true);
            return;
        }

        // Nothing to migrate (or already present in new location); avoid repeated logic next runs.
        config.setMigrationCwdPluginsDone(true);
    }

    private static boolean hasJarFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Only direct children are checked, by file names ending in .jar; a missing path or a
            // regular file counts as having none.
            return s.anyMatch(p -> p.getFileName().toString().endsWith(".jar"));
        }
    }

    private static void copyJarsAndMeta(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (Stream<Path> s = Files.list(from)) {
            s.filter(p -> {
                    String name = p.getFileName().toString();
                    return name.endsWith(".jar") || name.endsWith(".plugin.meta");
                })
                .forEach(src -> {
                    try {
                        Files.copy(src, to.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        // Wrapped because the lambda cannot throw a checked exception. It aborts
                        // the remaining copies and escapes before the done flag is set, so the
                        // migration is tried again on the next run.
                        throw new RuntimeException(e);
                    }
                });
        }
    }

    static final class GraphicsEnvironmentHelper {
        static boolean isHeadless() {
            return GraphicsEnvironment.isHeadless();
        }
    }
}
