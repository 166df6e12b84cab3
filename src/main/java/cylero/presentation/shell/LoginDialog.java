/*
 * Modal startup dialog that collects a user name and port, prefilled from NetworkPreferences.
 * "Entrar" validates both fields, saves them and closes with accepted set, while "Cancelar" ends
 * the JVM. showLogin blocks while the dialog is open and then returns the flag, after which
 * getUserName and getPort read the fields.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Diálogo inicial: nome e porta com último uso em preferências.
 */
public final class LoginDialog extends JDialog {

    private final JTextField nameField = new JTextField(24);

    private final JSpinner portField = new JSpinner();

    /**
     * Set only by onEnter after a successful save; closing the window instead leaves it false.
     */
    private boolean accepted;

    /**
     * Cria o diálogo de login.
     */
    public LoginDialog() {
        // Null owner with modal true, so setVisible(true) blocks the caller until the dialog is
        // hidden.
        super((Frame) null, "Cylero", true);
        setLocationByPlatform(false);
        UiGeometry.installCenterOnShow(this);
        buildUi();
        applyPreferredSize();
    }

    private void buildUi() {
        String nomeSalvo = NetworkPreferences.loadName();
        int portaSalva = NetworkPreferences.loadPort();

        // Spinner edits are limited to 1..65535 in steps of 1.
        portField.setModel(new SpinnerNumberModel(portaSalva, 1, 65535, 1));
        nameField.setText(nomeSalvo);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(new EmptyBorder(16, 24, 8, 24));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridx = 0;
        gbc.gridy = 0;
        form.add(new JLabel("Seu nome na rede:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        form.add(nameField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        form.add(new JLabel("Porta:"), gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        form.add(portField, gbc);

        JButton enterButton = new JButton("Entrar");
        JButton cancelButton = new JButton("Cancelar");
        JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
        buttons.setBorder(new EmptyBorder(8, 16, 16, 16));
        buttons.add(enterButton);
        buttons.add(cancelButton);

        enterButton.addActionListener(e -> onEnter());
        cancelButton.addActionListener(e -> System.exit(0));
        // Pressing Enter anywhere in the dialog triggers onEnter.
        getRootPane().setDefaultButton(enterButton);

        setLayout(new BorderLayout());
        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private void applyPreferredSize() {
        pack();
        // Width is the larger of the screen-fraction width from UiGeometry and the packed width;
        // height is never below 240 px or the packed height.
        Dimension fraction = UiGeometry.fractionOfScreen(0.3, 0.3);
        int width = Math.max(fraction.width, getWidth());
        int height = Math.max(240, getHeight());
        setSize(width, height);
    }

    private void onEnter() {
        try {
            // commitEdit parses text still being typed in the spinner; unparsable text keeps the
            // dialog open and saves nothing.
            portField.commitEdit();
        } catch (ParseException ex) {
            return;
        }
        // A blank name is ignored without a message and the dialog stays open.
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            return;
        }
        int port = (Integer) portField.getValue();
        if (port <= 0) {
            return;
        }
        // Preferences are written before the dialog closes, so the next launch prefills these
        // values.
        NetworkPreferences.saveName(name);
        NetworkPreferences.savePort(port);
        accepted = true;
        setVisible(false);
        dispose();
    }

    /**
     * Mostra o login e retorna se o usuário confirmou.
     *
     * @return true quando entrou com dados válidos
     */
    public boolean showLogin() {
        // Size and position are recomputed before showing; the invokeLater re-centres once more
        // after the window is realised. Because the dialog is modal, accepted is read only after
        // the user has finished.
        applyPreferredSize();
        validate();
        UiGeometry.centerOnScreen(this);
        setVisible(true);
        SwingUtilities.invokeLater(() -> UiGeometry.centerOnScreen(this));
        return accepted;
    }

    /**
     * Nome digitado.
     *
     * @return nome trimmed
     */
    public String getUserName() {
        return nameField.getText().trim();
    }

    /**
     * Porta escolhida.
     *
     * @return número da porta
     */
    public int getPort() {
        // Unboxes the spinner's Integer value.
        return (int) portField.getValue();
    }
}
