/*
 * The program as a user starts it (under a display, inside ../shared/netns-run): Main shows the
 * login prefilled from the preferences, "Entrar" opens the main window with the installed plugin
 * joined to the shell, the peer list shows names as text, and the window's menu, invites and
 * Configurações tab work through it.
 */
package cylero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import cylero.api.plugin.ShellPluginWorkspace;
import cylero.application.invites.SessionInviteKind;
import cylero.application.peeractions.GroupedPeerActions;
import cylero.application.peeractions.PeerActionTarget;
import cylero.control.ConnectionManager;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.Messages.SessionInviteMessage;
import cylero.presentation.shell.MainShellFrame;
import cylero.presentation.shell.NetworkPreferences;
import cylero.presentation.shell.SettingsPanel;
import cylero.testsupport.RecordingPlugin;
import cylero.testsupport.TestPlugins;

/**
 * End-to-end test that starts the real program through Main and drives its Swing windows. Swing
 * state is read and changed on the event thread via onEdt.
 */
class MainTest {

    /**
     * Saved in the preferences before start, checked in the login spinner and status line, and
     * raised by one in the settings step.
     */
    private static final int PORT = 47200;

    @AfterAll
    static void closeWindows() throws Exception {
        for (Window window : Window.getWindows()) {
            if (window instanceof MainShellFrame frame) {
                frame.getConnectionManager().shutdownGracefully();
            }
            SwingUtilities.invokeAndWait(window::dispose);
        }
    }

    @Test
    void startJoinsLoginWindowPluginsMenuInvitesAndSettings() throws Exception {
        // The recording plugin JAR is installed before Main runs so that it is loaded at startup.
        // Its path is later used to find the metadata file written beside it.
        var jar = TestPlugins.installRecordingJar();
        NetworkPreferences.saveName("Ana");
        NetworkPreferences.savePort(PORT);
        // main only schedules the login on the event thread and returns, so the test then waits
        // for the dialog to appear.
        Main.main(new String[0]);

        JDialog login = (JDialog) awaitWindow(w -> w instanceof JDialog d && "Cylero".equals(d.getTitle()));
        // The exact-class test skips JTextField subclasses, such as the JFormattedTextField inside
        // a JSpinner editor.
        JTextField name = find(login, JTextField.class, f -> f.getClass() == JTextField.class);
        assertEquals("Ana", onEdt(name::getText));
        assertEquals(PORT, onEdt(() -> find(login, JSpinner.class, s -> true).getValue()));
        onEdt(() -> {
            // A name of only spaces must leave the login showing; the second click with a real
            // name then proceeds.
            name.setText("  ");
            button(login, "Entrar").doClick();
            return null;
        });
        assertTrue(onEdt(login::isShowing));
        onEdt(() -> {
            name.setText("Bia");
            button(login, "Entrar").doClick();
            return null;
        });

        MainShellFrame frame = (MainShellFrame) awaitWindow(w -> w instanceof MainShellFrame);
        ConnectionManager connection = frame.getConnectionManager();
        JTabbedPane tabs = find(frame, JTabbedPane.class, t -> true);
        assertEquals("Cylero", frame.getTitle());
        assertEquals(List.of("Plugins", "Configurações"), onEdt(() -> titles(tabs)));
        JList<?> users = find(frame, JList.class, l -> true);
        awaitTrue(() -> users.getModel().getSize() > 0);
        assertEquals("Todos", onEdt(() -> users.getModel().getElementAt(0).toString()));
        // A peer's name written as markup is shown as text.
        connection.receiveHeartbeat(new HeartbeatMessage("<html><b>Eve</b>", "peer-e"), InetAddress.getLoopbackAddress());
        awaitTrue(() -> users.getModel().getSize() > 1);
        @SuppressWarnings("unchecked")
        JList<Object> list = (JList<Object>) users;
        assertEquals("<html>&lt;html>&lt;b>Eve&lt;/b></html>", onEdt(() -> ((JLabel) list.getCellRenderer()
                .getListCellRendererComponent(list, list.getModel().getElementAt(1), 1, false, false)).getText()));
        JLabel status = find(frame, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Conectado"));
        assertEquals("Conectado na rede · porta " + PORT + " · você: Bia", onEdt(status::getText));

        // The plugin is joined to the shell: workspace, metadata, peer actions.
        RecordingPlugin plugin = RecordingPlugin.CREATED.stream()
                .filter(p -> p.workspace instanceof ShellPluginWorkspace && p.getIdentifier().equals(RecordingPlugin.ID))
                .findFirst().orElseThrow();
        assertTrue(Files.isRegularFile(jar.resolveSibling("recording.jar.plugin.meta")));
        List<GroupedPeerActions> groups = connection.getPeerActionBroker().getAllActionsFor(PeerActionTarget.SINGLE_PEER);
        assertTrue(groups.stream().anyMatch(g -> g.pluginDisplayName().equals("Gravador")
                && g.actions().get(0).getLabel().equals("Oi")));

        // An accepted invite reaches the plugin and opens its tab.
        connection.receiveSessionInvite(new SessionInviteMessage("inv-1", "peer-b", "Carla",
                connection.getHeartbeatManager().getInstanceId(), RecordingPlugin.ID, SessionInviteKind.CHAT, ""));
        assertTrue(onEdt(() -> connection.getInviteInboxService().acceptInvite("inv-1")));
        assertEquals("invite:inv-1", plugin.events.poll());
        assertEquals("Gravador", onEdt(() -> tabs.getToolTipTextAt(1)));

        // Ajuda > Sobre
        onEdt(() -> {
            // findAll descends into menu components, so the item can be found from the menu bar
            // without opening the menu.
            find(frame.getJMenuBar(), JMenuItem.class, i -> "Sobre".equals(i.getText())).doClick();
            return null;
        });
        awaitWindow(w -> w instanceof JFrame f && "Sobre o Cylero".equals(f.getTitle()));

        // Configurações: a new name only renames, a new port rebinds, an unusable exit is refused.
        onEdt(() -> {
            // The last tab is Configurações.
            tabs.setSelectedIndex(tabs.getTabCount() - 1);
            return null;
        });
        SettingsPanel settings = onEdt(() -> find(frame, SettingsPanel.class, p -> true));
        // isEditable picks the editable name field among the plain text fields in the panel.
        JTextField settingsName = find(settings, JTextField.class, f -> f.getClass() == JTextField.class && f.isEditable());
        onEdt(() -> {
            settingsName.setText("Bia Souza");
            return null;
        });
        // A change of name alone renames the user without rebinding, so the port stays the same.
        assertTrue(apply(settings).startsWith("Nome atualizado."));
        assertEquals("Conectado na rede · porta " + PORT + " · você: Bia Souza", onEdt(status::getText));
        assertEquals(PORT, connection.getPort());

        onEdt(() -> {
            // The spinner still showing the current port is the port spinner; raising it by one
            // must rebind.
            find(settings, JSpinner.class, s -> s.getValue().equals(PORT)).setValue(PORT + 1);
            return null;
        });
        assertTrue(apply(settings).startsWith("Porta alterada para " + (PORT + 1)));
        assertEquals(PORT + 1, connection.getPort());

        onEdt(() -> {
            // The test network has no Wi-Fi interface, so this choice must be refused and the port
            // left unchanged.
            find(settings, JComboBox.class, c -> true).setSelectedItem("Wi-Fi");
            return null;
        });
        assertEquals("Não há interface de Wi-Fi disponível.", apply(settings));
        assertEquals(PORT + 1, connection.getPort());
    }

    /** Clicks "Aplicar", then answers the message it shows and returns its text. */
    private static String apply(SettingsPanel settings) throws Exception {
        // invokeLater rather than invokeAndWait: the click opens a modal message dialog, and
        // waiting for the click would block the test thread until the dialog closed, which only
        // this method can do.
        SwingUtilities.invokeLater(() -> button(settings, "Aplicar").doClick());
        Window dialog = awaitWindow(w -> w instanceof JDialog && w.isShowing()
                && !findAll(w, JOptionPane.class, p -> true).isEmpty());
        return onEdt(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
            // Setting the option pane's value closes the dialog that shows it; the message text is
            // returned for the assertions.
            pane.setValue(JOptionPane.OK_OPTION);
            return String.valueOf(pane.getMessage());
        });
    }

    private static List<String> titles(JTabbedPane tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        return titles;
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Returns the first match in depth-first order, checking the root before its children; throws
     * AssertionError when there is none.
     */
    private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = findAll(root, type, test);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " found");
        }
        return found.get(0);
    }

    private static <T> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        // A JMenu keeps its items in its popup, so getMenuComponents is used instead of
        // getComponents.
        Component[] children = root instanceof javax.swing.JMenu menu ? menu.getMenuComponents() : root.getComponents();
        if (type.isInstance(root) && test.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        for (Component child : children) {
            if (child instanceof Container container) {
                found.addAll(findAll(container, type, test));
            }
        }
        return found;
    }

    /**
     * Returns the first showing window that matches, polled through awaitTrue.
     */
    private static Window awaitWindow(Predicate<Window> test) throws Exception {
        AtomicReference<Window> match = new AtomicReference<>();
        awaitTrue(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && test.test(window)) {
                    match.set(window);
                    return true;
                }
            }
            return false;
        });
        return match.get();
    }

    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // The condition is checked on the event thread every 50 ms and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Runs the action on the event thread and rethrows any exception it throws on the calling
     * thread, so the test sees the original exception rather than a wrapper.
     */
    private static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
