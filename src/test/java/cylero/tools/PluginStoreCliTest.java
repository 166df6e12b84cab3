/*
 * PluginStoreCli as a user types it, each command in a JVM of its own with CYLERO_HOME under a
 * temporary folder.
 */
package cylero.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each run starts a separate JVM, so the tests also cover exit codes and the text written to
 * stdout and stderr.
 */
class PluginStoreCliTest {

    @TempDir
    Path dir;

    /**
     * Record equality compares exit code, stdout and stderr together, so a single assertEquals
     * checks all three.
     */
    private record Run(int exit, String out, String err) {
    }

    private Run cli(String... args) throws Exception {
        // The child JVM comes from the same java.home and uses the same class path as the test,
        // with the CLI's main class followed by the given arguments.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PluginStoreCli.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // Each child gets CYLERO_HOME set to home inside the temporary folder, so installs land in
        // home/plugins.
        builder.environment().put("CYLERO_HOME", dir.resolve("home").toString());
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes());
        String err = new String(process.getErrorStream().readAllBytes());
        // waitFor runs only after both streams have been read to the end; the output is trimmed so
        // trailing newlines don't affect the comparison.
        return new Run(process.waitFor(), out.trim(), err.trim());
    }

    @Test
    void installListAndRemove() throws Exception {
        Path jar = Files.write(dir.resolve("some.jar"), new byte[] {1});
        // The installed copy keeps the source file name inside home/plugins.
        Path installed = dir.resolve("home/plugins/some.jar");

        assertEquals(new Run(0, "OK install some.jar", ""), cli("install", jar.toString()));
        // list prints each plugin as its file name, a tab, then its full installed path.
        assertEquals(new Run(0, "some.jar\t" + installed, ""), cli("list"));
        assertEquals(new Run(0, "OK remove some.jar", ""), cli("remove", installed.toString()));
        // After the only plugin is removed, list prints "(vazio)" and exits 0.
        assertEquals(new Run(0, "(vazio)", ""), cli("list"));
    }

    @Test
    void badArgumentsExitWithUsageOrError() throws Exception {
        Run missing = cli("install");
        // A missing path exits with 1 and prints the usage text on stderr.
        assertEquals(1, missing.exit());
        assertTrue(missing.err().startsWith("Uso: PluginStoreCli install"));

        Path text = Files.writeString(dir.resolve("notes.txt"), "x");
        // A file that is not a JAR exits with 2 and prints only the error line, with nothing on
        // stdout.
        assertEquals(new Run(2, "", "ERRO: Caminho de arquivo inválido."), cli("install", text.toString()));
    }
}
