/*
 * Drives a tab strip whose tabs hold no content and swaps the matching real panel into a separate
 * host below it. The order is fixed: Plugins first, Settings last, plugin tabs in between.
 * tabContents mirrors the strip index for index, and pluginTabIndex maps plugin ids to those
 * indices and is rebuilt after each insertion or removal. Each selection change shows the matching
 * panel and reports the active plugin id, or null for the two fixed tabs, through the registered
 * callbacks.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import cylero.presentation.shell.ui.ShellUi;

/**
 * Faixa horizontal de abas para gavetas na casca da sessão. Exibe apenas a fila de abas; o
 * conteúdo do painel selecionado é mostrado embaixo, fora do componente de abas.
 */
public final class TabWorkspacePanel {

    public static final String TAB_PLUGINS = "Plugins";

    public static final String TAB_SETTINGS = "Configurações";

    private final StripOnlyTabbedPane strip = new StripOnlyTabbedPane();

    /**
     * Real panels, kept at the same index as their strip tabs. Each plugin panel carries its id in
     * the "cylero.pluginId" client property, which is what rebuildPluginIndex reads.
     */
    private final List<JComponent> tabContents = new ArrayList<>();

    private final JPanel contentHost = new JPanel(new BorderLayout());

    private final JPanel root = new JPanel(new BorderLayout(0, 0));

    /**
     * Derived from tabContents, so it is stale after any insertion or removal until
     * rebuildPluginIndex runs.
     */
    private final Map<String, Integer> pluginTabIndex = new HashMap<>();

    private Consumer<String> onActivePluginChanged = id -> {};

    private Runnable onSettingsTabSelected = () -> {};

    private Consumer<String> onPluginTabClosed = id -> {};

    public TabWorkspacePanel(JComponent pluginsTab, JComponent settingsTab) {
        tabContents.add(pluginsTab);
        tabContents.add(settingsTab);
        strip.addTab(TAB_PLUGINS, StripOnlyTabbedPane.newHiddenPlaceholder());
        strip.addTab(TAB_SETTINGS, StripOnlyTabbedPane.newHiddenPlaceholder());
        // Fires on every selection change. Because the last tab is always Settings, reaching it
        // also runs the settings callback.
        strip.addChangeListener(e -> {
            showContentAt(strip.getSelectedIndex());
            fireActivePlugin();
            if (strip.getSelectedIndex() == strip.getTabCount() - 1) {
                onSettingsTabSelected.run();
            }
        });
        root.add(strip, BorderLayout.NORTH);
        root.add(new SessionBodyChrome(contentHost), BorderLayout.CENTER);
        // Shows the Plugins panel up front, because the listener only reacts to changes and tab 0
        // is already selected.
        showContentAt(0);
    }

    public JPanel getRootPanel() {
        return root;
    }

    public JTabbedPane getTabbedPane() {
        return strip;
    }

    public void setOnActivePluginChanged(Consumer<String> listener) {
        // A null listener becomes a no-op, so callbacks are always invoked without null checks.
        onActivePluginChanged = listener != null ? listener : id -> {};
    }

    public void setOnSettingsTabSelected(Runnable onSettingsTabSelected) {
        this.onSettingsTabSelected = onSettingsTabSelected != null ? onSettingsTabSelected : () -> {};
    }

    public void setOnPluginTabClosed(Consumer<String> listener) {
        onPluginTabClosed = listener != null ? listener : id -> {};
    }

    /** Abre (ou foca) uma aba de plugin pelo id do plugin. */
    public void openOrFocusTab(String pluginId, String title, JComponent content) {
        Integer existing = pluginTabIndex.get(pluginId);
        // The bound check guards against an index that no longer fits the strip.
        if (existing != null && existing < strip.getTabCount()) {
            if (content != null) {
                // The tab stays in place and only its panel is replaced. The host is refreshed
                // directly when that tab is already selected, since selecting the same index again
                // fires no change event.
                tabContents.set(existing, content);
                content.putClientProperty("cylero.pluginId", pluginId);
                if (strip.getSelectedIndex() == existing) {
                    showContentAt(existing);
                }
            }
            updateTabHeader(existing, title, pluginId);
            strip.setSelectedIndex(existing);
            return;
        }
        JComponent panel = content != null ? content : placeholderPanel(title);
        panel.putClientProperty("cylero.pluginId", pluginId);
        // Inserts just before Settings, so with only the two fixed tabs this gives 1; the floor of
        // 1 keeps new tabs after Plugins.
        int insertAt = Math.max(1, strip.getTabCount() - 1);
        // The tab text is a single space because the closable header component draws the title.
        // The title goes into the tooltip, which updateTabHeader and rebuildPluginIndex reuse.
        strip.insertTab(" ", null, StripOnlyTabbedPane.newHiddenPlaceholder(), title, insertAt);
        tabContents.add(insertAt, panel);
        setClosableTabHeader(insertAt, title, pluginId);
        rebuildPluginIndex();
        // Falls back to insertAt if the id did not make it into the rebuilt map.
        strip.setSelectedIndex(pluginTabIndex.getOrDefault(pluginId, insertAt));
    }

    public void focusPluginsTab() {
        strip.setSelectedIndex(0);
    }

    boolean isPluginTabOpen(String pluginId) {
        return pluginTabIndex.containsKey(pluginId);
    }

    int getTabCount() {
        return strip.getTabCount();
    }

    private void showContentAt(int index) {
        contentHost.removeAll();
        if (index >= 0 && index < tabContents.size()) {
            contentHost.add(tabContents.get(index), BorderLayout.CENTER);
        }
        contentHost.revalidate();
        contentHost.repaint();
    }

    private void setClosableTabHeader(int tabIndex, String title, String pluginId) {
        JPanel header = new JPanel(new BorderLayout(2, 0));
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(0, 4, 0, 2));
        JLabel label = new JLabel(title);
        header.add(label, BorderLayout.CENTER);
        header.add(ShellUi.roundTabCloseButton(() -> closePluginTab(pluginId)), BorderLayout.EAST);
        strip.setTabComponentAt(tabIndex, header);
    }

    private void updateTabHeader(int tabIndex, String title, String pluginId) {
        strip.setToolTipTextAt(tabIndex, title);
        // Only the label text changes; the close button keeps the callback bound to pluginId when
        // the header was built.
        if (strip.getTabComponentAt(tabIndex) instanceof JPanel header) {
            for (Component c : header.getComponents()) {
                if (c instanceof JLabel label) {
                    label.setText(title);
                }
            }
        } else {
            setClosableTabHeader(tabIndex, title, pluginId);
        }
    }

    void closePluginTab(String pluginId) {
        Integer index = pluginTabIndex.get(pluginId);
        // Plugins (index 0), Settings (last index) and unknown ids are ignored, so only plugin
        // tabs can close.
        if (index == null || index <= 0 || index >= strip.getTabCount() - 1) {
            return;
        }
        // The callback runs while the tab and its content still exist.
        onPluginTabClosed.accept(pluginId);
        strip.removeTabAt(index);
        // intValue() picks remove(int index) rather than remove(Object), which would search the
        // list for the Integer.
        tabContents.remove(index.intValue());
        pluginTabIndex.remove(pluginId);
        rebuildPluginIndex();
        // Indices have shifted, so the current selection's panel is shown again. If nothing is
        // selected, choosing tab 0 lets the change listener show Plugins.
        if (strip.getSelectedIndex() >= 0 && strip.getSelectedIndex() < strip.getTabCount()) {
            showContentAt(strip.getSelectedIndex());
        } else {
            strip.setSelectedIndex(0);
        }
        fireActivePlugin();
    }

    private void rebuildPluginIndex() {
        pluginTabIndex.clear();
        // Scans only the indices between the fixed tabs. Any tab there without a header component
        // gets a closable one, titled by its tooltip or else the id.
        for (int i = 1; i < strip.getTabCount() - 1 && i < tabContents.size(); i++) {
            JComponent content = tabContents.get(i);
            Object id = content.getClientProperty("cylero.pluginId");
            if (id instanceof String s) {
                pluginTabIndex.put(s, i);
                if (strip.getTabComponentAt(i) == null) {
                    String tip = strip.getToolTipTextAt(i);
                    setClosableTabHeader(i, tip != null ? tip : s, s);
                }
            }
        }
    }

    private void fireActivePlugin() {
        int idx = strip.getSelectedIndex();
        // Index 0, the last index, -1 and anything past tabContents all report null.
        if (idx <= 0 || idx >= strip.getTabCount() - 1 || idx >= tabContents.size()) {
            onActivePluginChanged.accept(null);
            return;
        }
        Object id = tabContents.get(idx).getClientProperty("cylero.pluginId");
        onActivePluginChanged.accept(id instanceof String s ? s : null);
    }

    private static JPanel placeholderPanel(String title) {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new EmptyBorder(24, 24, 24, 24));
        JLabel label = new JLabel(
                "<html><center>Plugin <b>" + escapeHtml(title) + "</b><br/>Este plugin n\u00e3o exp\u00f4s um painel para a aba central.</center></html>",
                SwingConstants.CENTER);
        p.add(label, BorderLayout.CENTER);
        return p;
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so the entity added for < is not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
}
