/*
 * Settings tab for editing the network identity (name, port, egress interface, multicast TTL),
 * viewing live network facts, and managing installed plugin JARs. refreshNetworkInfo fills the
 * fields from ConnectionManager and LocalNetworkInfo. It runs at construction, on tab selection,
 * and every 5 s while the panel is attached to a shown hierarchy. applyNetworkSettings compares
 * the field values with the live state and reconfigures the network only for port, egress or TTL
 * changes. It then persists the applied values and notifies the listener. The plugin table lists
 * PluginStore entries, preferring names from plugins loaded at runtime.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import cylero.control.ConnectionManager;
import cylero.errors.CyleroException;
import cylero.models.Plugin;
import cylero.plugins.store.InstalledPluginRef;
import cylero.plugins.store.PluginStore;
import cylero.presentation.shell.ui.ShellUi;

/**
 * Aba «Configurações»: identidade na rede (nome, porta, saída), interface ativa e plugins.
 */
public final class SettingsPanel extends JPanel {

	public interface NetworkSettingsListener {
		/**
		 * Called only after a successful apply, with the trimmed name and the port the connection
		 * manager is actually using.
		 */
		void onIdentityApplied(String displayName, int port);
	}

	private final PluginStore store;
	private final ConnectionManager connectionManager;
	private final DefaultTableModel tableModel =
			new DefaultTableModel(new String[] { "Nome", "ID", "Arquivo", "Versão" }, 0);
	private final JTable table = new JTable(tableModel);

	private final JTextField nameField = new JTextField();
	private final JSpinner portSpinner = new JSpinner(
			new SpinnerNumberModel(NetworkPreferences.DEFAULT_PORT, 1, 65535, 1));
	private final JComboBox<String> egressCombo =
			new JComboBox<>(new String[] { "Automático", "Cabo", "Wi-Fi" });
	private final JSpinner ttlSpinner = new JSpinner(
			new SpinnerNumberModel(NetworkPreferences.DEFAULT_TTL, NetworkPreferences.MIN_TTL,
					NetworkPreferences.MAX_TTL, 1));
	private final JLabel interfaceLabel = new JLabel(" ");
	private final JTextField ipField = new JTextField();
	private final JTextField instanceField = new JTextField();
	private final JLabel peersLabel = new JLabel();
	private final Timer refreshTimer;
	/**
	 * True while applyNetworkSettings runs. The timer still fires on the event thread while a
	 * modal dialog from the apply is open, and this flag stops those refreshes from overwriting
	 * the fields being applied.
	 */
	private boolean applying;

	/**
	 * Defaults to a no-op so the apply path never needs a null check.
	 */
	private NetworkSettingsListener settingsListener = (name, port) -> {};
	/**
	 * Empty until setLoadedPlugins is called; refreshTable then falls back to names stored with
	 * each installed JAR.
	 */
	private Map<String, Plugin> loadedByIdentifier = Map.of();

	public SettingsPanel(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
		this.store = new PluginStore();
		setLayout(new BorderLayout(10, 10));
		setBorder(new EmptyBorder(8, 8, 8, 8));

		for (JTextField field : List.of(ipField, instanceField)) {
			field.setEditable(false);
		}

		add(buildNetworkPanel(), BorderLayout.NORTH);
		add(buildPluginsPanel(), BorderLayout.CENTER);

		// Polls every 5000 ms, but only between ancestorAdded and ancestorRemoved, so a detached
		// panel does no work.
		refreshTimer = new Timer(5000, e -> refreshNetworkInfo());
		refreshTimer.setRepeats(true);
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Refreshes at once on attach instead of waiting for the first tick.
				refreshNetworkInfo();
				refreshTimer.start();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				refreshTimer.stop();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {}
		});
		refreshTable();
		refreshNetworkInfo();
	}

	public void setLoadedPlugins(List<Plugin> plugins) {
		// The map is rebuilt and swapped in whole; a later plugin with a duplicate identifier
		// overwrites an earlier one.
		Map<String, Plugin> map = new HashMap<>();
		for (Plugin p : plugins) {
			map.put(p.getIdentifier(), p);
		}
		this.loadedByIdentifier = map;
		refreshTable();
	}

	public void setSettingsListener(NetworkSettingsListener listener) {
		// Passing null restores the no-op listener.
		this.settingsListener = listener != null ? listener : (name, port) -> {};
	}

	/** Atualiza IP/interface ao entrar na aba. */
	public void onTabSelected() {
		refreshNetworkInfo();
	}

	private JPanel buildNetworkPanel() {
		JPanel panel = ShellUi.sectionPanel("Sua conexão");
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		addRow(panel, gbc, 0, "Nome na rede", nameField);
		addRow(panel, gbc, 1, "Porta", portSpinner);
		addRow(panel, gbc, 2, "Saída", egressCombo);
		addRow(panel, gbc, 3, "Interface", interfaceLabel);
		addRow(panel, gbc, 4, "TTL", ttlSpinner);
		// Row 5 holds only a hint under the TTL field, in column 1 with no label.
		gbc.gridx = 1;
		gbc.gridy = 5;
		panel.add(ShellUi.mutedLabel("1 alcança só a rede local."), gbc);
		addRow(panel, gbc, 6, "IP local", ipField);
		addRow(panel, gbc, 7, "ID desta instância", instanceField);

		gbc.gridx = 0;
		gbc.gridy = 8;
		// The layout fields are reset here because addRow leaves the shared constraints set up for
		// column 1.
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		panel.add(new JLabel("Peers visíveis:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		panel.add(peersLabel, gbc);

		JButton apply = new JButton("Aplicar");
		apply.setFocusPainted(false);
		apply.addActionListener(e -> applyNetworkSettings());
		gbc.gridx = 1;
		gbc.gridy = 9;
		// No fill, so the Apply button keeps its natural size instead of stretching across the
		// column.
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(apply, gbc);
		return panel;
	}

	private void addRow(JPanel panel, GridBagConstraints gbc, int row,
			String label, java.awt.Component field) {
		// Mutates the shared constraints and leaves them with gridx 1, weight 1 and horizontal
		// fill; later code must reset what it needs.
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(label + ":"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add(field, gbc);
	}

	private JPanel buildPluginsPanel() {
		JPanel wrapper = ShellUi.sectionPanel("Plugins instalados");
		wrapper.setLayout(new BorderLayout(8, 8));
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(400, 200));
		ShellUi.borderlessScroll(scroll);
		wrapper.add(scroll, BorderLayout.CENTER);
		JLabel help = ShellUi.mutedLabel(
				"Depois de instalar ou remover, reinicie o Cylero para aplicar.");
		wrapper.add(help, BorderLayout.NORTH);

		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton install = new JButton("Instalar JAR…");
		JButton remove = new JButton("Remover selecionado");
		install.setFocusPainted(false);
		remove.setFocusPainted(false);
		actions.add(install);
		actions.add(remove);
		wrapper.add(actions, BorderLayout.SOUTH);

		install.addActionListener(e -> installJar());
		remove.addActionListener(e -> removeSelected());
		return wrapper;
	}

	private void applyNetworkSettings() {
		// Set before any step and cleared in finally, so every early return also clears it and
		// refreshes the fields.
		applying = true;
		try {
			// Commits typed but uncommitted spinner text first. Unparseable text is dropped and
			// the last valid value is used.
			commitSpinner(portSpinner);
			commitSpinner(ttlSpinner);
			String name = nameField.getText().trim();
			if (name.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Informe um nome na rede.");
				return;
			}
			int port = (Integer) portSpinner.getValue();
			int ttl = NetworkPreferences.clampTtl((Integer) ttlSpinner.getValue());
			LocalNetworkInfo.EgressMode mode = egressFromCombo();

			// Each flag compares against the live value. Example: changing only the name skips
			// applyNetwork, persists the settings, and shows just the name message.
			boolean nameChanged = !name.equals(connectionManager.getUserName());
			boolean portChanged = port != connectionManager.getPort();
			boolean egressChanged = mode != LocalNetworkInfo.getEgressMode();
			boolean ttlChanged = ttl != connectionManager.getMulticastTtl();

			if (!nameChanged && !portChanged && !egressChanged && !ttlChanged) {
				return;
			}

			// A non-null result is treated as an error message. It is shown, nothing is persisted,
			// and the fields are reloaded from the live state.
			if (portChanged || egressChanged || ttlChanged) {
				String error = connectionManager.applyNetwork(port, ttl, mode);
				if (error != null) {
					JOptionPane.showMessageDialog(this, error, "Configuração de rede",
							JOptionPane.WARNING_MESSAGE);
					refreshNetworkInfo();
					return;
				}
			}

			// Port, TTL and egress are read back from the live state rather than the fields, so
			// the stored values match what was actually applied.
			NetworkPreferences.saveName(name);
			NetworkPreferences.savePort(connectionManager.getPort());
			NetworkPreferences.saveTtl(connectionManager.getMulticastTtl());
			NetworkPreferences.saveEgress(LocalNetworkInfo.getEgressMode());
			settingsListener.onIdentityApplied(name, connectionManager.getPort());

			JOptionPane.showMessageDialog(this,
					confirmation(nameChanged, portChanged,
							connectionManager.getPort(), egressChanged || ttlChanged));
		} finally {
			applying = false;
			refreshNetworkInfo();
		}
	}

	private static void commitSpinner(JSpinner spinner) {
		try {
			spinner.commitEdit();
		} catch (ParseException ignored) {
			// mantém última edição válida
		}
	}

	private LocalNetworkInfo.EgressMode egressFromCombo() {
		Object selected = egressCombo.getSelectedItem();
		// Any other or null selection maps to AUTO.
		if ("Cabo".equals(selected)) {
			return LocalNetworkInfo.EgressMode.WIRED;
		}
		if ("Wi-Fi".equals(selected)) {
			return LocalNetworkInfo.EgressMode.WIRELESS;
		}
		return LocalNetworkInfo.EgressMode.AUTO;
	}

	private static String confirmation(boolean nameChanged, boolean portChanged, int port,
			boolean egressOrTtlChanged) {
		StringBuilder text = new StringBuilder();
		// The port message takes priority over the egress/TTL one, and the name message is
		// appended after a space. Example: port 5001 plus a new name yields the port sentence for
		// 5001 followed by the name sentence.
		if (portChanged) {
			text.append("Porta alterada para ").append(port)
					.append(". Você saiu da sala anterior e passou a procurar colegas na porta ")
					.append(port).append('.');
		} else if (egressOrTtlChanged) {
			text.append("Saída de rede atualizada. A descoberta usa esta interface.");
		}
		if (nameChanged) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append("Nome atualizado. Os colegas veem o novo nome no próximo anúncio (até 5 s).");
		}
		return text.toString();
	}

	private void refreshNetworkInfo() {
		// Editable fields are reloaded only when no apply is running and focus is outside them, so
		// the periodic refresh never wipes an edit in progress. The read-only facts below always
		// update.
		if (!applying && !isEditingNetworkFields()) {
			nameField.setText(connectionManager.getUserName());
			portSpinner.setValue(connectionManager.getPort());
			ttlSpinner.setValue(connectionManager.getMulticastTtl());
			egressCombo.setSelectedItem(comboLabel(LocalNetworkInfo.getEgressMode()));
		}
		interfaceLabel.setText(LocalNetworkInfo.describeActiveInterface());
		ipField.setText(LocalNetworkInfo.bestLocalIpv4());
		instanceField.setText(connectionManager.getHeartbeatManager().getInstanceId());
		// One view is subtracted to match the "além de você" label, and an empty list is clamped
		// to 0.
		int peers = Math.max(0, connectionManager.getPresenceService()
				.listPeerViews().size() - 1);
		peersLabel.setText(peers + " (além de você)");
	}

	private static String comboLabel(LocalNetworkInfo.EgressMode mode) {
		if (mode == LocalNetworkInfo.EgressMode.WIRED) {
			return "Cabo";
		}
		if (mode == LocalNetworkInfo.EgressMode.WIRELESS) {
			return "Wi-Fi";
		}
		return "Automático";
	}

	private boolean isEditingNetworkFields() {
		java.awt.Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.getFocusOwner();
		if (focus == null) {
			return false;
		}
		// isDescendingFrom also matches child components that can hold focus, such as a spinner's
		// text editor.
		return SwingUtilities.isDescendingFrom(focus, nameField)
				|| SwingUtilities.isDescendingFrom(focus, portSpinner)
				|| SwingUtilities.isDescendingFrom(focus, ttlSpinner)
				|| SwingUtilities.isDescendingFrom(focus, egressCombo);
	}

	private void refreshTable() {
		// Rows are cleared first. If the listing fails, the table is left empty or partial and the
		// error is shown.
		tableModel.setRowCount(0);
		try {
			List<InstalledPluginRef> refs = store.listInstalled();
			for (InstalledPluginRef ref : refs) {
				String id = ref.getIdentifier().orElse("—");
				// The name comes from the loaded plugin with the same identifier, else the JAR's
				// display name, else its name, else "—". An entry without an identifier shows "—"
				// as its ID.
				String display = loadedByIdentifier.values().stream()
						.filter(p -> id.equals(p.getIdentifier()))
						.map(Plugin::getDisplayName)
						.findFirst()
						.orElse(ref.getDisplayName().orElse(ref.getName()
								.orElse("—")));
				tableModel.addRow(new Object[] {
						display,
						id,
						ref.getFileName(),
						ref.getVersion().orElse("—")
				});
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Não foi possível listar plugins: " + ex.getMessage());
		}
	}

	private void installJar() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Plugins JAR", "jar"));
		// Cancelling the chooser leaves everything unchanged.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			store.installFromFile(file.toPath());
			refreshTable();
			ApplicationRestarter.promptRestartIfNeeded(this);
		} catch (CyleroException ex) {
			JOptionPane.showMessageDialog(this, ex.getUserMessage());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Falha ao instalar: " + ex.getMessage());
		}
	}

	private void removeSelected() {
		int row = table.getSelectedRow();
		// With no selected row the button does nothing.
		if (row < 0) {
			return;
		}
		// The view row is used directly as the model row, which holds because no row sorter is
		// installed on the table.
		String fileName = (String) tableModel.getValueAt(row, 2);
		int ok = JOptionPane.showConfirmDialog(this,
				"Remover " + fileName + "?", "Confirmar", JOptionPane.YES_NO_OPTION);
		if (ok != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// Looks the file name up in a fresh listing and takes the first match. If the JAR is
			// no longer listed, the method returns without a message.
			java.nio.file.Path jarPath = store.listInstalled().stream()
					.filter(r -> r.getFileName().equals(fileName))
					.map(InstalledPluginRef::getJarPath)
					.findFirst()
					.orElse(null);
			if (jarPath == null) {
				return;
			}
			store.remove(jarPath);
			refreshTable();
			ApplicationRestarter.promptRestartIfNeeded(this);
		} catch (CyleroException ex) {
			JOptionPane.showMessageDialog(this, ex.getUserMessage());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Falha ao remover: " + ex.getMessage());
		}
	}
}
