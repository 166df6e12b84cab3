/*
 * Asks the user to restart and, on yes, relaunches the JVM with the same input arguments to run
 * the JAR that holds cylero.Main, then exits the current process. If no JAR path is found, the
 * user is told to reopen the program by hand and the process exits. If launching fails, an error
 * message is shown and the process keeps running.
 */
package cylero.presentation.shell;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reinicia o processo Cylero quando plugins precisam ser recarregados.
 */
public final class ApplicationRestarter {

    private ApplicationRestarter() {
    }

    public static void promptRestartIfNeeded(Component parent) {
        int choice = javax.swing.JOptionPane.showConfirmDialog(
                parent,
                "Para aplicar a instalação ou remoção, reinicie o Cylero.\nReiniciar agora?",
                "Reinício necessário",
                javax.swing.JOptionPane.YES_NO_OPTION);
        if (choice == javax.swing.JOptionPane.YES_OPTION) {
            restart();
        }
    }

    public static void restart() {
        try {
            String javaHome = System.getProperty("java.home");
            // The new process uses the java launcher of the runtime that is currently running,
            // found under java.home.
            String javaBin = javaHome + "/bin/java";
            List<String> cmd = new ArrayList<>();
            cmd.add(javaBin);
            // Reuses the current JVM's input arguments, such as -X and -D options, so the
            // restarted process keeps the same settings.
            for (String arg : ManagementArgs.currentJvmArgs()) {
                cmd.add(arg);
            }
            cmd.add("-jar");
            String jar = ManagementArgs.locateRunningJar();
            if (jar == null) {
                javax.swing.JOptionPane.showMessageDialog(
                        null,
                        "Feche e abra o Cylero novamente (reinício automático indisponível neste modo).");
                System.exit(0);
                return;
            }
            cmd.add(jar);
            // The child is started before System.exit, so the new instance is already launching
            // when this one ends. inheritIO sends the child's output to the same console.
            new ProcessBuilder(cmd).inheritIO().start();
            System.exit(0);
        } catch (IOException | java.net.URISyntaxException e) {
            javax.swing.JOptionPane.showMessageDialog(
                    null,
                    "Não foi possível reiniciar automaticamente. Feche e abra o Cylero novamente.");
        }
    }

    private static final class ManagementArgs {

        private static List<String> currentJvmArgs() {
            return List.copyOf(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        }

        private static String locateRunningJar() throws java.net.URISyntaxException {
            java.net.URL location = cylero.Main.class.getProtectionDomain().getCodeSource().getLocation();
            java.io.File path = new java.io.File(location.toURI());
            return path.isFile() ? path.getPath() : null;
        }
    }
}
