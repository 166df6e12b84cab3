/*
 * Shows a fixed HTML description of Cylero in a read-only, scrollable window of 520 by 360
 * pixels.
 */
package cylero.presentation.shell;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public final class AboutDialog extends JFrame {

    public AboutDialog() {
        // Closing only hides the frame, so the same instance can be shown again without being
        // rebuilt.
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setTitle("Sobre o Cylero");
        setSize(520, 360);
        UiGeometry.centerOnScreen(this);
        JEditorPane texto = new JEditorPane();
        texto.setContentType("text/html");
        // Not editable, so the HTML serves purely as display text.
        texto.setEditable(false);
        texto.setText("""
                <html><body style='font-family:sans-serif'>
                <h2>Cylero</h2>
                <p>Plataforma P2P didática com plugins (chat, compartilhamento de tela, exercício ping).</p>
                <p><b>Uso em laboratório:</b> UFSJ / Redes de Computadores.</p>
                </body></html>
                """);
        add(new JScrollPane(texto));
    }
}
