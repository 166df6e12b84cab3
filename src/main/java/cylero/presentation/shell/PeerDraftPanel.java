package cylero.presentation.shell;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import cylero.presentation.shell.ui.ShellUi;

/**
 * Asks for a peer IP and hands the trimmed value to the commit callback.
 */
public final class PeerDraftPanel extends JPanel {

    private final JTextField ipField = new JTextField(24);
    /**
     * May be null, in which case commits are dropped silently.
     */
    private final Consumer<String> onCommit;

    public PeerDraftPanel(String title, String hint, Consumer<String> onCommit) {
        this.onCommit = onCommit;
        setLayout(new BorderLayout(8, 8));
        JPanel center = new JPanel(new BorderLayout(6, 6));
        center.add(new JLabel(title), BorderLayout.NORTH);
        center.add(ShellUi.mutedLabel(hint), BorderLayout.CENTER);
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        row.add(new JLabel("IP do peer:"));
        row.add(ipField);
        JButton add = new JButton("Abrir conversa");
        add.addActionListener(e -> commit());
        row.add(add);
        center.add(row, BorderLayout.SOUTH);
        add(center, BorderLayout.NORTH);
        // Enter in the field commits just like the button.
        ipField.addActionListener(e -> commit());
    }

    public void focusIpField() {
        ipField.requestFocusInWindow();
    }

    public void clearIpField() {
        ipField.setText("");
    }

    private void commit() {
        String ip = ipField.getText();
        // Empty or whitespace-only text never reaches the callback.
        if (ip == null || ip.isBlank()) {
            return;
        }
        if (onCommit != null) {
            onCommit.accept(ip.trim());
        }
    }
}
