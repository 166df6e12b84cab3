/*
 * Wraps the given session body in a frame. The frame has a one-pixel top line in the shell edge
 * color and 2-pixel padding on every side. The body fills the center of the frame.
 */
package cylero.presentation.shell;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import cylero.presentation.shell.ui.ShellUi;

/**
 * Frames the session body with a top edge line and small padding.
 */
public final class SessionBodyChrome extends JPanel {

    public SessionBodyChrome(JPanel bodyHost) {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(
            new MatteBorder(1, 0, 0, 0, ShellUi.shellEdgeColor()),
            new EmptyBorder(2, 2, 2, 2)));
        add(bodyHost, BorderLayout.CENTER);
    }
}
