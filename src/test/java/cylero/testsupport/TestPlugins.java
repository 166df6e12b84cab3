/*
 * Writes a plugin JAR holding only a services file that names the test plugins; their classes
 * come from the test class path through the plugin class loader's parent.
 */
package cylero.testsupport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import cylero.platform.CyleroHome;

public final class TestPlugins {

    private TestPlugins() {
    }

    /** Installs recording.jar in the plugins folder of CYLERO_HOME. */
    public static Path installRecordingJar() throws IOException {
        Path dir = CyleroHome.get().pluginsDirectory();
        Files.createDirectories(dir);
        return writeJar(dir.resolve("recording.jar"));
    }

    public static Path writeJar(Path jar) throws IOException {
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file)) {
            out.putNextEntry(new JarEntry("META-INF/services/cylero.models.Plugin"));
            out.write((RecordingPlugin.class.getName() + "\n" + RecordingPlugin.AllTypes.class.getName() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return jar;
    }
}
