/*
 * Command-line entry point that prepares the home layout, creates a PluginStore and sends the
 * first argument to install, list or remove. Missing or unknown arguments print usage and exit
 * with status 1. Any exception exits with status 2, and for CyleroException the user-facing
 * message is printed.
 */
package cylero.tools;

import java.nio.file.Path;
import java.util.List;

import cylero.errors.CyleroException;
import cylero.platform.CyleroHome;
import cylero.plugins.store.InstalledPluginRef;
import cylero.plugins.store.PluginStore;

/** Linha de comando para instalar, listar e remover plugins locais. */
public final class PluginStoreCli {

    private PluginStoreCli() {}

    public static void main(String[] args) {
        if (args.length < 1) {
            usage();
            System.exit(1);
            return;
        }
        try {
            // The home layout is ensured before the store is built and before any subcommand runs.
            CyleroHome.get().ensureLayout();
            PluginStore store = new PluginStore();
            switch (args[0]) {
                case "install" -> install(store, args);
                case "list" -> list(store);
                case "remove" -> remove(store, args);
                default -> {
                    usage();
                    System.exit(1);
                }
            }
        } catch (CyleroException ex) {
            // CyleroException is caught first so that its user message is shown instead of the
            // raw exception message.
            System.err.println("ERRO: " + ex.getUserMessage());
            System.exit(2);
        } catch (Exception ex) {
            System.err.println("ERRO: " + ex.getMessage());
            // Status 2 marks runtime failures, while usage errors use status 1.
            System.exit(2);
        }
    }

    private static void install(PluginStore store, String[] args) throws Exception {
        if (args.length < 2) {
            usage();
            System.exit(1);
            return;
        }
        // The printed name comes from the path the store returns, not from the argument that was
        // given.
        Path dest = store.installFromFile(Path.of(args[1]));
        System.out.println("OK install " + dest.getFileName());
    }

    private static void list(PluginStore store) throws Exception {
        List<InstalledPluginRef> refs = store.listInstalled();
        // An empty store prints a placeholder instead of nothing.
        if (refs.isEmpty()) {
            System.out.println("(vazio)");
            return;
        }
        for (InstalledPluginRef ref : refs) {
            // Each plugin is printed on its own line as its file name and jar path, separated by a
            // tab.
            System.out.println(ref.getFileName() + "\t" + ref.getJarPath());
        }
    }

    private static void remove(PluginStore store, String[] args) throws Exception {
        if (args.length < 2) {
            usage();
            System.exit(1);
            return;
        }
        // The argument goes to the store as a path, and the message echoes only its file name.
        Path jar = Path.of(args[1]);
        store.remove(jar);
        System.out.println("OK remove " + jar.getFileName());
    }

    private static void usage() {
        System.err.println("Uso: PluginStoreCli install <arquivo.jar> | list | remove <caminho-jar-em-plugins>");
    }
}
