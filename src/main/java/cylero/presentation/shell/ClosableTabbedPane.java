/*
 * Wraps a JTabbedPane so that tabs are added, selected, renamed and closed by string key instead
 * of index. orderedKeys holds each tab's key at the same position, and keyToIndex caches
 * key-to-position. Most public methods first trim the key list to the tab count and rebuild the
 * cache, because the pane is also handed out through getTabbedPane. Selections are reported
 * through onTabSelected and closes through onTabClosed. The suppressSelectionEvents flag mutes the
 * change listener during internal reshuffles and is restored in finally blocks, so nested calls
 * keep the outer setting.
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
import javax.swing.border.EmptyBorder;

import cylero.presentation.shell.ui.ShellUi;

/**
 * Painel de abas identificadas por chave, com botão de fechar opcional.
 */
public final class ClosableTabbedPane {

    private final StripOnlyTabbedPane tabbedPane = new StripOnlyTabbedPane();
    /**
     * Every index-based operation relies on position i here naming tab i in tabbedPane.
     */
    private final List<String> orderedKeys = new ArrayList<>();
    /**
     * Rebuilt by reindex after each change. indexOfKey checks an entry against orderedKeys before
     * trusting it.
     */
    private final Map<String, Integer> keyToIndex = new HashMap<>();
    private Consumer<String> onTabSelected = key -> {};
    private Consumer<String> onTabClosed = key -> {};
    /**
     * Set while tabs are removed or reselected internally, so those intermediate index changes are
     * not reported as selections.
     */
    private boolean suppressSelectionEvents;
    /**
     * Key selected after a close when the caller's fallback is missing or blank.
     */
    private String closeFallbackKey = PluginSessionKeys.ROOM;

    public ClosableTabbedPane() {
        tabbedPane.addChangeListener(e -> {
            if (suppressSelectionEvents) {
                return;
            }
            onTabSelected.accept(selectedKey());
        });
    }

    public void setCloseFallbackKey(String closeFallbackKey) {
        this.closeFallbackKey = closeFallbackKey;
    }

    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    public int getTabCount() {
        reconcileKeyListWithTabPane();
        return tabbedPane.getTabCount();
    }

    public void setOnTabSelected(Consumer<String> onTabSelected) {
        this.onTabSelected = onTabSelected != null ? onTabSelected : key -> {};
    }

    public void setOnTabClosed(Consumer<String> onTabClosed) {
        this.onTabClosed = onTabClosed != null ? onTabClosed : key -> {};
    }

    /**
     * Returns null when nothing is selected or the selected index has no key yet. The second case
     * arises if a change event fires after addTab but before the key is appended.
     */
    public String selectedKey() {
        reconcileKeyListWithTabPane();
        int idx = tabbedPane.getSelectedIndex();
        if (idx < 0 || idx >= orderedKeys.size()) {
            return null;
        }
        return orderedKeys.get(idx);
    }

    public void selectTab(String key) {
        selectTabInternal(key, false);
    }

    public void selectTabSilently(String key) {
        selectTabInternal(key, true);
    }

    private void selectTabInternal(String key, boolean silent) {
        reconcileKeyListWithTabPane();
        int index = indexOfKey(key);
        if (index < 0 || index >= tabbedPane.getTabCount()) {
            return;
        }
        boolean prev = suppressSelectionEvents;
        suppressSelectionEvents = silent;
        try {
            tabbedPane.setSelectedIndex(index);
        } finally {
            suppressSelectionEvents = prev;
        }
    }

    public void addOrSelectTab(String key, String title, JComponent content, boolean closable) {
        addOrSelectTab(key, title, title, content, closable);
    }

    public void addOrSelectTab(
            String key,
            String title,
            String tooltip,
            JComponent content,
            boolean closable) {
        reconcileKeyListWithTabPane();
        // Duplicate entries for key are collapsed first, so indexOfKey resolves to a single tab.
        dedupeKey(key);
        int index = indexOfKey(key);
        // An existing tab gets a fresh header with the given title, tooltip and closability and is
        // then selected. This fires onTabSelected only if the selection actually changes.
        if (index >= 0 && index < tabbedPane.getTabCount()) {
            setTabHeader(index, title, tooltip, closable, key);
            tabbedPane.setSelectedIndex(index);
            reindex();
            return;
        }
        tabbedPane.addTab(title, null);
        int newIndex = tabbedPane.getTabCount() - 1;
        // The key is appended right after addTab, so newIndex names the same tab in the pane and
        // in orderedKeys.
        orderedKeys.add(key);
        setTabHeader(newIndex, title, tooltip, closable, key);
        reindex();
        tabbedPane.setSelectedIndex(newIndex);
    }

    public void addTabIfAbsent(String key, String title, JComponent content, boolean closable) {
        addTabIfAbsent(key, title, title, content, closable);
    }

    public void addTabIfAbsent(
            String key,
            String title,
            String tooltip,
            JComponent content,
            boolean closable) {
        reconcileKeyListWithTabPane();
        dedupeKey(key);
        int index = indexOfKey(key);
        if (index >= 0 && index < tabbedPane.getTabCount()) {
            setTabHeader(index, title, tooltip, closable, key);
            reindex();
            return;
        }
        // Remembers the selection so that a tab added in the background leaves the user where they
        // were. On an empty pane this is -1, and the new tab, which JTabbedPane selects as the
        // first tab, stays selected.
        int selectedBefore = tabbedPane.getSelectedIndex();
        tabbedPane.addTab(title, null);
        int newIndex = tabbedPane.getTabCount() - 1;
        orderedKeys.add(key);
        setTabHeader(newIndex, title, tooltip, closable, key);
        reindex();
        if (selectedBefore >= 0 && selectedBefore < tabbedPane.getTabCount()) {
            boolean prev = suppressSelectionEvents;
            suppressSelectionEvents = true;
            try {
                tabbedPane.setSelectedIndex(selectedBefore);
            } finally {
                suppressSelectionEvents = prev;
            }
        }
    }

    public void closeTab(String key) {
        closeTab(key, closeFallbackKey);
    }

    public boolean replaceKey(String oldKey, String newKey, String title, String tooltip, boolean closable) {
        // Returns false without changing anything for null keys, identical keys, a missing oldKey
        // or a newKey already in use, so keys stay unique.
        if (oldKey == null || newKey == null || oldKey.equals(newKey)) {
            return false;
        }
        reconcileKeyListWithTabPane();
        int index = indexOfKey(oldKey);
        if (index < 0 || index >= tabbedPane.getTabCount() || hasTab(newKey)) {
            return false;
        }
        orderedKeys.set(index, newKey);
        reindex();
        // The header is rebuilt because its close button captured the old key and would otherwise
        // try to close a key that no longer exists.
        setTabHeader(index, title, tooltip, closable, newKey);
        return true;
    }

    public void closeTab(String key, String fallbackKey) {
        reconcileKeyListWithTabPane();
        int index = indexOfKey(key);
        if (index < 0 || index >= tabbedPane.getTabCount()) {
            return;
        }
        // Removal is muted because JTabbedPane moves the selection as tabs disappear, and those
        // interim selections would otherwise reach onTabSelected.
        boolean prev = suppressSelectionEvents;
        suppressSelectionEvents = true;
        try {
            if (index < orderedKeys.size()) {
                orderedKeys.remove(index);
            }
            keyToIndex.remove(key);
            tabbedPane.removeTabAt(index);
            reindex();
        } finally {
            suppressSelectionEvents = prev;
        }
        onTabClosed.accept(key);
        String next = null;
        // The next tab is the caller's fallback if present, else closeFallbackKey, else the first
        // tab. For example, closing chat with fallback room selects room silently and then reports
        // room once.
        if (fallbackKey != null && !fallbackKey.isBlank() && hasTab(fallbackKey)) {
            next = fallbackKey;
        } else if (closeFallbackKey != null && !closeFallbackKey.isBlank() && hasTab(closeFallbackKey)) {
            next = closeFallbackKey;
        } else {
            next = firstTabKey();
        }
        if (next != null) {
            selectTabSilently(next);
            onTabSelected.accept(next);
        } else if (!suppressSelectionEvents) {
            onTabSelected.accept(null);
        }
    }

    public boolean hasTab(String key) {
        reconcileKeyListWithTabPane();
        int index = indexOfKey(key);
        return index >= 0 && index < tabbedPane.getTabCount();
    }

    public void setTabTitle(String key, String title) {
        setTabTitle(key, title, title);
    }

    public void setTabTitle(String key, String title, String tooltip) {
        reconcileKeyListWithTabPane();
        int index = indexOfKey(key);
        if (index < 0 || index >= tabbedPane.getTabCount()) {
            return;
        }
        Component tabComponent = tabbedPane.getTabComponentAt(index);
        // Changes only the first JLabel in a header built by setTabHeader, which is the title
        // label, and leaves the close button alone.
        if (tabComponent instanceof JPanel header) {
            for (Component child : header.getComponents()) {
                if (child instanceof JLabel label) {
                    label.setText(title);
                    break;
                }
            }
        }
        String tip = tooltip != null && !tooltip.isBlank() ? tooltip : title;
        tabbedPane.setToolTipTextAt(index, tip);
    }

    int stripHeight() {
        return tabbedPane.stripHeight();
    }

    private String firstTabKey() {
        if (orderedKeys.isEmpty()) {
            return null;
        }
        return orderedKeys.get(0);
    }

    /**
     * Uses the cached position when it still names this key, otherwise scans orderedKeys. Returns
     * -1 when the key is absent.
     */
    private int indexOfKey(String key) {
        Integer mapped = keyToIndex.get(key);
        if (mapped != null && mapped < orderedKeys.size() && key.equals(orderedKeys.get(mapped))) {
            return mapped;
        }
        for (int i = 0; i < orderedKeys.size(); i++) {
            if (key.equals(orderedKeys.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops trailing keys when the pane has fewer tabs than keys, for example after removals
     * through getTabbedPane, then rebuilds the cache. It never adds keys for tabs added directly.
     */
    private void reconcileKeyListWithTabPane() {
        while (orderedKeys.size() > tabbedPane.getTabCount()) {
            orderedKeys.remove(orderedKeys.size() - 1);
        }
        reindex();
    }

    /**
     * Keeps the first tab for key and removes later duplicates from the highest index down, so
     * earlier indices stay valid. For example, matches at 1, 3 and 5 remove 5 and then 3.
     */
    private void dedupeKey(String key) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < orderedKeys.size(); i++) {
            if (key.equals(orderedKeys.get(i))) {
                indices.add(i);
            }
        }
        if (indices.size() <= 1) {
            return;
        }
        boolean prev = suppressSelectionEvents;
        suppressSelectionEvents = true;
        try {
            for (int i = indices.size() - 1; i >= 1; i--) {
                int idx = indices.get(i);
                if (idx < orderedKeys.size()) {
                    orderedKeys.remove(idx);
                }
                if (idx >= 0 && idx < tabbedPane.getTabCount()) {
                    tabbedPane.removeTabAt(idx);
                }
            }
            reindex();
        } finally {
            suppressSelectionEvents = prev;
        }
    }

    private void setTabHeader(int tabIndex, String title, String tooltip, boolean closable, String key) {
        if (tabIndex < 0 || tabIndex >= tabbedPane.getTabCount()) {
            return;
        }
        // A new header panel replaces any previous one, with a 4-pixel gap between label and
        // button and 6 and 2 pixels of side padding.
        JPanel header = new JPanel(new BorderLayout(4, 0));
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(0, 6, 0, 2));
        JLabel label = new JLabel(title);
        header.add(label, BorderLayout.CENTER);
        if (closable) {
            // The button closes by key, not by index, so it stays correct as other tabs move. It
            // reads closeFallbackKey at click time.
            header.add(ShellUi.roundTabCloseButton(() -> closeTab(key, closeFallbackKey)), BorderLayout.EAST);
        }
        tabbedPane.setTabComponentAt(tabIndex, header);
        String tip = tooltip != null && !tooltip.isBlank() ? tooltip : title;
        tabbedPane.setToolTipTextAt(tabIndex, tip);
    }

    private void reindex() {
        keyToIndex.clear();
        for (int i = 0; i < orderedKeys.size(); i++) {
            keyToIndex.put(orderedKeys.get(i), i);
        }
    }
}
