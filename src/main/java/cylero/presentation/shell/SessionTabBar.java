/*
 * Builds the session tab strip: a closable tabbed pane and a fixed "+ Nova" button sit in one row,
 * wrapped in an outer panel. Almost every method delegates to ClosableTabbedPane, which identifies
 * tabs by string keys. Methods that can change the set of tabs (add, add-if-absent, close) call
 * alignAddButtonToStrip afterwards, so the button keeps the strip's current height. getPanel does
 * the same before returning the panel. Callers attach selection, close and add-peer handlers
 * through the setters.
 */
package cylero.presentation.shell;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import cylero.presentation.shell.ui.ShellUi;

/** Faixa de abas ao topo do introdutor + botão fixo «+ Nova». */
public final class SessionTabBar {

	/** Rótulo do botão de nova conversa. */
	public static final String ADD_PEER_BUTTON_LABEL = "+ Nova";

	public static final String ADD_PEER_BUTTON_TOOLTIP =
			"Nova conversa… — informar o IP do peer manualmente";

	/** Largura mínima do botão — nunca mínimo zero do GridBag. */
	private static final int ADD_BUTTON_MIN_WIDTH = 100;

	/**
	 * Owns all tab state; this class only forwards calls to it by key.
	 */
	private final ClosableTabbedPane tabs = new ClosableTabbedPane();
	private final JButton addPeerButton = new JButton(ADD_PEER_BUTTON_LABEL);
	private final JPanel panel = new JPanel(new GridBagLayout());
	/**
	 * Inner row holding tabs and button side by side; panel is the outer container handed to
	 * callers.
	 */
	private final JPanel stripRow = new JPanel(new GridBagLayout());

	public SessionTabBar() {
		addPeerButton.setToolTipText(ADD_PEER_BUTTON_TOOLTIP);

		GridBagConstraints tabsGbc = new GridBagConstraints();
		tabsGbc.gridx = 0;
		tabsGbc.gridy = 0;
		// The tabs take all spare width while the button, with weight 0 and no fill, keeps its own
		// size at the right edge.
		tabsGbc.weightx = 1.0;
		tabsGbc.fill = GridBagConstraints.HORIZONTAL;
		tabsGbc.anchor = GridBagConstraints.WEST;
		stripRow.add(tabs.getTabbedPane(), tabsGbc);

		GridBagConstraints btnGbc = new GridBagConstraints();
		btnGbc.gridx = 1;
		btnGbc.gridy = 0;
		btnGbc.weightx = 0.0;
		btnGbc.fill = GridBagConstraints.NONE;
		btnGbc.anchor = GridBagConstraints.EAST;
		stripRow.add(addPeerButton, btnGbc);

		GridBagConstraints rowGbc = new GridBagConstraints();
		rowGbc.gridx = 0;
		rowGbc.gridy = 0;
		rowGbc.weightx = 1.0;
		rowGbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(stripRow, rowGbc);
		alignAddButtonToStrip();
	}

	/** Altura do botão = altura da faixa de abas. */
	private void alignAddButtonToStrip() {
		// Height is the strip height but never below 26 px, and width is the button's preferred
		// width but never below 100 px. Example: a strip of 22 px and a preferred width of 80 give
		// a 100×26 button.
		int h = Math.max(26, tabs.stripHeight());
		int w = Math.max(ADD_BUTTON_MIN_WIDTH, addPeerButton.getPreferredSize().width);
		addPeerButton.setPreferredSize(new Dimension(w, h));
		addPeerButton.setMinimumSize(new Dimension(ADD_BUTTON_MIN_WIDTH, h));
		// The maximum width is unbounded but the height is fixed at h, so only the width can vary.
		addPeerButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
		ShellUi.alignButtonToTabStrip(addPeerButton);
		// Pins the row's preferred height to the same h, keeping the row's current preferred
		// width, so the row matches the button and strip.
		stripRow.setPreferredSize(new Dimension(
				stripRow.getPreferredSize().width, h));
	}

	public JPanel getPanel() {
		// Realigned on every fetch because the strip height may have changed since construction.
		alignAddButtonToStrip();
		return panel;
	}

	public JButton getAddPeerButton() {
		return addPeerButton;
	}

	public void setOnAddPeerRequested(Runnable action) {
		// Each call adds one more listener instead of replacing the earlier one, so two calls run
		// both actions. A null action makes the click do nothing.
		addPeerButton.addActionListener(e -> {
			if (action != null) {
				action.run();
			}
		});
	}

	public void setOnTabSelected(Consumer<String> onTabSelected) {
		tabs.setOnTabSelected(onTabSelected);
	}

	public void setOnTabClosed(Consumer<String> onTabClosed) {
		tabs.setOnTabClosed(onTabClosed);
	}

	public void setCloseFallbackKey(String key) {
		tabs.setCloseFallbackKey(key);
	}

	public void addOrSelectTab(String key, String title, JComponent content, boolean closable) {
		tabs.addOrSelectTab(key, title, content, closable);
		alignAddButtonToStrip();
	}

	public void addOrSelectTab(String key, String title, String tooltip, JComponent content,
							   boolean closable) {
		tabs.addOrSelectTab(key, title, tooltip, content, closable);
		alignAddButtonToStrip();
	}

	public void addTabIfAbsent(String key, String title, String tooltip, JComponent content,
							   boolean closable) {
		tabs.addTabIfAbsent(key, title, tooltip, content, closable);
		alignAddButtonToStrip();
	}

	/**
	 * Selecting or retitling a tab does not change the set of tabs, so these methods skip
	 * realignment.
	 */
	public void selectTab(String key) {
		tabs.selectTab(key);
	}

	public void selectTabSilently(String key) {
		tabs.selectTabSilently(key);
	}

	public void closeTab(String key) {
		tabs.closeTab(key);
		alignAddButtonToStrip();
	}

	public boolean hasTab(String key) {
		return tabs.hasTab(key);
	}

	public int getTabCount() {
		return tabs.getTabCount();
	}

	public void setTabTitle(String key, String title, String tooltip) {
		tabs.setTabTitle(key, title, tooltip);
	}

	public boolean replaceKey(String oldKey, String newKey, String title, String tooltip,
			boolean closable) {
		// The result comes straight from the tabbed pane; no realignment follows.
		return tabs.replaceKey(oldKey, newKey, title, tooltip, closable);
	}

	public String selectedKey() {
		return tabs.selectedKey();
	}
}
