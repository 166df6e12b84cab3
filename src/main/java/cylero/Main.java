/*
 * Starts Cylero: prepares the data folder, offers the legacy plugin migration once, then shows the
 * login on the Swing event thread and opens the main window when it is accepted. Closing the login
 * without entering ends the program.
 */
package cylero;

import java.io.IOException;

import javax.swing.SwingUtilities;

import cylero.platform.CyleroHome;
import cylero.platform.LegacyPluginMigration;
import cylero.presentation.shell.LoginDialog;
import cylero.presentation.shell.MainShellFrame;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        CyleroHome.get().ensureLayout();
        LegacyPluginMigration.maybeMigrateFromLegacyCwd();
        SwingUtilities.invokeLater(() -> {
            LoginDialog login = new LoginDialog();
            if (!login.showLogin()) {
                System.exit(0);
                return;
            }
            new MainShellFrame(login.getUserName(), login.getPort()).showOnScreen();
        });
    }
}
