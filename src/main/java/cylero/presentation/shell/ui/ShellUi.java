/*
 * Static Swing helpers that give the shell's panels, buttons and list labels one shared look.
 * Colors come from the active UIManager look-and-feel, with hard-coded fallbacks, and
 * shellEdgeColor supplies every border and divider so they match. The label formatters build small
 * HTML strings that Swing components render: an escaped name, a colored dot and an optional gray
 * pending count. Hover effects are mouse listeners that swap the background color on enter and
 * restore it on exit.
 */
package cylero.presentation.shell.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

/** Utilidades de presentation compartilhadas pelo shell Cylero. */
public final class ShellUi {

    /**
     * These hex colors are written straight into the HTML style attributes built by the label
     * formatters; they are never parsed into Color objects.
     */
    private static final String NOTIFICATION_DOT_COLOR = "#e53935";
    private static final String NOTIFICATION_COUNT_COLOR = "#757575";

    /**
     * The private constructor leaves the class with static helpers only.
     */
    private ShellUi() {}

    /**
     * This fixed background is used for the close button on hover, together with white text; it is
     * not read from the look-and-feel.
     */
    private static final Color CLOSE_HOVER =
            new Color(0xb4, 0x28, 0x28);

    /** Cor de linhas e divisórias do shell (cabeçalho, separadores, sidebar). */
    public static Color shellEdgeColor() {
        // Two look-and-feel keys are tried in order, then gray, so the result is never null and
        // can go straight into border constructors.
        Color c = UIManager.getColor("TabbedPane.borderHighlightColor");
        if (c == null) {
            c = UIManager.getColor("Component.borderColor");
        }
        if (c == null) {
            c = Color.GRAY;
        }
        return c;
    }

    /** Cabeçalho de seção: título em linha com borda superior fina (sem legend acima). */
    public static JPanel sectionPanel(String title) {
        JPanel p = new JPanel();
        // The titled border wraps an empty border with a 2px top inset, so it draws only the text;
        // the visible line comes from the 1px top MatteBorder added below.
        TitledBorder tb = BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(2, 0, 0, 0), title,
                TitledBorder.LEADING, TitledBorder.TOP);
        // The bold font is derived from the new panel's current font, so it follows the
        // look-and-feel default at creation time.
        tb.setTitleFont(p.getFont().deriveFont(Font.BOLD));
        // From outside in, the border has a 1px top edge line, then padding of 6 at the top and 8
        // on the other sides, then the titled border.
        p.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, shellEdgeColor()),
                BorderFactory.createCompoundBorder(
                        new EmptyBorder(6, 8, 8, 8),
                        tb)));
        return p;
    }

    public static JPanel sidebarPanel(String title, Component content) {
        // A 4px vertical gap separates the header label from the content.
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        JLabel header = new JLabel(title);
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        header.setBorder(new EmptyBorder(8, 10, 4, 8));
        panel.add(header, BorderLayout.NORTH);
        panel.add(content, BorderLayout.CENTER);
        // A 1px left edge separates the sidebar from whatever lies to its left.
        panel.setBorder(new MatteBorder(0, 1, 0, 0, shellEdgeColor()));
        return panel;
    }

    /** Atualiza o título de um painel já criado por {@link #sectionPanel(String)}. */
    public static void applySectionTitleBorder(JPanel panel, String title) {
        // The whole border is rebuilt instead of editing the existing TitledBorder, with the same
        // padding as sectionPanel, so changing the title keeps the spacing.
        TitledBorder tb = BorderFactory.createTitledBorder(
                BorderFactory.createEmptyBorder(2, 0, 0, 0), title,
                TitledBorder.LEADING, TitledBorder.TOP);
        tb.setTitleFont(panel.getFont().deriveFont(Font.BOLD));
        panel.setBorder(BorderFactory.createCompoundBorder(
                new MatteBorder(1, 0, 0, 0, shellEdgeColor()),
                BorderFactory.createCompoundBorder(
                        new EmptyBorder(6, 8, 8, 8),
                        tb)));
    }

    /**
     * Estilo dos botões da galeria de ferramentas (altura fixa uniforme; borda neutra).
     */
    private static final java.awt.Dimension GALLERY_TILE_SIZE =
            new java.awt.Dimension(140, 38);

    /**
     * The preferred, minimum and maximum sizes are all set to the same 140x38, so layouts can
     * neither stretch nor shrink the tile. Hover highlighting is added after that.
     */
    public static void applyPluginGalleryTile(JButton button) {
        Color bg = UIManager.getColor("Panel.background");
        Color edge = shellEdgeColor();
        button.setFocusPainted(false);
        button.setMargin(new Insets(4, 10, 4, 10));
        button.setPreferredSize(GALLERY_TILE_SIZE);
        button.setMaximumSize(GALLERY_TILE_SIZE);
        button.setMinimumSize(GALLERY_TILE_SIZE);
        // The button is made opaque and its content area filled so that the setBackground colors
        // are actually painted.
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        // The border is a rounded 1px line in the shell edge color.
        button.setBorder(new LineBorder(edge, 1, true));
        button.setBackground(bg);
        button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        // Hover uses the list selection color, or a light gray if the look-and-feel defines none.
        Color hoverBg = UIManager.getColor("List.selectionBackground");
        if (hoverBg == null) {
            hoverBg = new Color(0xdc, 0xdc, 0xdc);
        }
        // Both colors are captured once here, so mouseExited restores the background read at setup
        // time, not a later look-and-feel value.
        final Color hover = hoverBg;
        final Color normalBg = bg;
        button.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                button.setBackground(hover);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                button.setBackground(normalBg);
            }
        });
    }

    /** Remove moldura interna/externa de {@link JScrollPane}. */
    public static void borderlessScroll(JScrollPane scroll) {
        // A null argument is ignored, so callers can pass an optional scroll pane.
        if (scroll == null) {
            return;
        }
        // The outer border and the viewport border must both be cleared to remove every frame
        // line.
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setViewportBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Linha da lista de pares: mensagens pendentes ({@code (N)}) e indicador de atividade
     * (●) na cor de notificação.
     */
    public static String formatPeerListLabel(
            String displayName, int notificationCount, boolean activityIndicator) {
        // With nothing to flag, the name is still escaped inside HTML, so a name written as markup
        // shows as text.
        if (notificationCount <= 0 && !activityIndicator) {
            return "<html>" + escapeHtml(displayName) + "</html>";
        }
        StringBuilder html = new StringBuilder("<html>");
        if (activityIndicator || notificationCount > 0) {
            // The dot appears whenever there is activity or a positive count. For example, ("Ana",
            // 2, false) gives html with the colored dot, Ana, and a gray (2).
            html.append(notificationBadgePrefix());
        }
        html.append(escapeHtml(displayName));
        if (notificationCount > 0) {
            html.append(" <span style='color:")
                    .append(NOTIFICATION_COUNT_COLOR)
                    .append("'>(")
                    .append(notificationCount)
                    .append(")</span>");
        }
        html.append("</html>");
        return html.toString();
    }

    /**
     * This form has no activity flag, but the dot still appears whenever the count is positive.
     */
    public static String formatPeerListLabel(String displayName, int notificationCount) {
        return formatPeerListLabel(displayName, notificationCount, false);
    }

    /** Rótulo com indicador de atividade e/ou contagem de pendências. */
    public static String formatActionLabelWithBadge(
            String baseLabel, int pendingCount, boolean activityIndicator) {
        if (pendingCount <= 0 && !activityIndicator) {
            return baseLabel;
        }
        // When activity is set, only the dot and the label are shown and the count is dropped. For
        // example, ("Chat", 3, true) gives the dot and Chat, with no (3).
        if (activityIndicator) {
            StringBuilder html = new StringBuilder("<html>").append(notificationBadgePrefix());
            html.append(escapeHtml(baseLabel)).append("</html>");
            return html.toString();
        }
        // With no activity but a positive count, the call goes to the count-only overload.
        return formatActionLabelWithBadge(baseLabel, pendingCount);
    }

    /** Rótulo com contagem de pendências ({@code (N)}). */
    public static String formatActionLabelWithBadge(String baseLabel, int pendingCount) {
        // A zero or negative count returns the label as it is.
        if (pendingCount <= 0) {
            return baseLabel;
        }
        // The result is HTML with the dot, the escaped label and the count in gray. For example,
        // ("Logs", 5) ends with (5) inside a colored span.
        return "<html>"
                + notificationBadgePrefix()
                + escapeHtml(baseLabel)
                + " <span style='color:"
                + NOTIFICATION_COUNT_COLOR
                + "'>("
                + pendingCount
                + ")</span></html>";
    }

    private static String notificationBadgePrefix() {
        // The trailing space separates the dot span from the text that follows it.
        return "<span style='color:" + NOTIFICATION_DOT_COLOR + "'>\u25cf</span> ";
    }

    private static String escapeHtml(String value) {
        // A null value becomes empty, so a null name renders only the badges.
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first, so the entity produced for < is not escaped a second
        // time.
        return value.replace("&", "&amp;").replace("<", "&lt;");
    }

    public static JLabel mutedLabel(String text) {
        JLabel label = new JLabel(text);
        // The look-and-feel's disabled text color is used; if that key is missing, the label keeps
        // its default foreground.
        Color gray = UIManager.getColor("Label.disabledForeground");
        if (gray != null) {
            label.setForeground(gray);
        }
        return label;
    }

    /**
     * Botão de fechar compacto (×, 20px), fundo do sistema; fundo vermelho ao passar o mouse.
     */
    public static JButton compactCloseButton(Runnable onClose) {
        // This delegates to roundTabCloseButton, so both methods return the same 20px button.
        return roundTabCloseButton(onClose);
    }

    /** Ajusta margens do botão para alinhá-lo à faixa de abas. */
    public static void alignButtonToTabStrip(JButton button) {
        if (button == null) {
            return;
        }
        // Small vertical margins keep the button close to the height of the tab strip.
        button.setMargin(new Insets(2, 8, 2, 8));
        button.setFocusPainted(false);
    }

    public static JButton roundTabCloseButton(Runnable onClose) {
        JButton close = new JButton("\u00d7");
        close.setFont(close.getFont().deriveFont(Font.BOLD, 12f));
        java.awt.Dimension size = new java.awt.Dimension(20, 20);
        close.setPreferredSize(size);
        close.setMaximumSize(size);
        close.setMinimumSize(size);
        // Zero margin and an empty border let the × glyph fill the fixed 20px square.
        close.setMargin(new java.awt.Insets(0, 0, 0, 0));
        close.setBorder(BorderFactory.createEmptyBorder());
        close.setBorderPainted(true);
        close.setContentAreaFilled(true);
        close.setFocusPainted(false);
        close.setOpaque(true);
        close.setBackground(UIManager.getColor("Panel.background"));
        close.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        close.setToolTipText("Fechar aba");
        // onClose runs once for each click, through the action listener.
        close.addActionListener(e -> onClose.run());
        close.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                close.setForeground(Color.WHITE);
                close.setBackground(CLOSE_HOVER);
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                // On exit the colors are read again from the look-and-feel, so they follow a theme
                // change made after the button was created.
                close.setForeground(UIManager.getColor("Label.foreground"));
                close.setBackground(UIManager.getColor("Panel.background"));
            }
        });
        return close;
    }
}
