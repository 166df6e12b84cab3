/*
 * Lays out the available plugins as tile buttons, or shows a hint label when the list is empty.
 * Each call to setPlugins removes all earlier content and builds the grid again from the given
 * list. Tiles are ordered with chat-like plugins first, screencast-like ones next and the rest
 * after them. A click passes the plugin's identifier and display name to the current open handler.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import cylero.models.Plugin;
import cylero.presentation.shell.ui.ShellUi;

/**
 * Gallery of plugins shown as buttons that open the selected plugin.
 */
public final class PluginGalleryPanel extends JPanel {

    /**
     * Read at click time, so setOpenHandler also changes what already-built tiles do; it must be
     * non-null before any tile is clicked.
     */
    private BiConsumer<String, String> onPluginSelected;

    public PluginGalleryPanel(BiConsumer<String, String> onPluginSelected) {
        this.onPluginSelected = onPluginSelected;
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(6, 6, 6, 6));
    }

    public void setOpenHandler(BiConsumer<String, String> onPluginSelected) {
        this.onPluginSelected = onPluginSelected;
    }

    /**
     * plugins must be non-null; an empty list shows the hint text instead of a grid.
     */
    public void setPlugins(List<Plugin> plugins) {
        removeAll();
        if (plugins.isEmpty()) {
            add(new JLabel("<html><center>Escolha um plugin para abrir aqui.<br/>"
                + "Tudo acontece nesta área — sem janelas extras.</center></html>", JLabel.CENTER),
                BorderLayout.CENTER);
            revalidate();
            repaint();
            return;
        }

        JPanel grid = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
        List<Plugin> ordered = plugins.stream()
            .sorted(Comparator.comparingInt(PluginGalleryPanel::galleryOrder))
            .toList();
        for (Plugin plugin : ordered) {
            String display = plugin.getDisplayName();
            JButton btn = new JButton(display);
            ShellUi.applyPluginGalleryTile(btn);
            btn.setToolTipText(buildTooltip(plugin));
            // The display name is read once when the tile is built and sent along with the
            // identifier.
            btn.addActionListener(e -> onPluginSelected.accept(plugin.getIdentifier(), display));
            grid.add(btn);
        }

        JScrollPane scroll = new JScrollPane(grid);
        ShellUi.borderlessScroll(scroll);
        add(scroll, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private static String buildTooltip(Plugin plugin) {
        // Values are inserted into the HTML as they are, so markup characters in plugin metadata
        // are rendered as markup.
        return "<html>" + plugin.getDisplayName() + "<br/><i>" + plugin.getName() + "</i><br/>ID: "
            + plugin.getIdentifier() + "<br/>v" + plugin.getVersion() + " · " + plugin.getAuthor()
            + "</html>";
    }

    /** Chat plugins first, then screencast, then the rest. */
    private static int galleryOrder(Plugin plugin) {
        // A case-insensitive substring test: "MyChat" ranks 0, and an identifier containing both
        // "chat" and "screencast" also ranks 0 because chat is tested first. A null identifier
        // ranks 2.
        if (plugin.getIdentifier() != null && plugin.getIdentifier().toLowerCase().contains("chat")) {
            return 0;
        }
        if (plugin.getIdentifier() != null && plugin.getIdentifier().toLowerCase().contains("screencast")) {
            return 1;
        }
        return 2;
    }
}
