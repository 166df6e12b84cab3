/*
 * A tabbed pane that shows only its row of tabs. Every tab gets an empty zero-size placeholder as
 * its content. Its preferred and maximum heights are pinned to the first tab's height plus a
 * margin, so no content area ever opens below the tabs.
 */
package cylero.presentation.shell;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * Strip de abas no layout da casca; efetivamente apenas a linha de abas é visível (altura até os rótulos/botões de fechar).
 */
final class StripOnlyTabbedPane extends JTabbedPane {

    StripOnlyTabbedPane() {
        // Scroll layout keeps all tabs on one row, and stripHeight relies on that by measuring
        // only tab 0.
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        putClientProperty("JTabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));
    }

    static JComponent newHiddenPlaceholder() {
        return new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(0, 0);
            }

            @Override
            public Dimension getMinimumSize() {
                return new Dimension(0, 0);
            }

            @Override
            public Dimension getMaximumSize() {
                return new Dimension(0, 0);
            }
        };
    }

    @Override
    public void addTab(String title, Component component) {
        // The given component is dropped, so callers must keep and show the real content somewhere
        // else.
        super.addTab(title, newHiddenPlaceholder());
    }

    /** Largura segue o LAF; altura cobre a linha de abas (inclui botões de fechar). */
    @Override
    public Dimension getPreferredSize() {
        int height = stripHeight();
        return new Dimension(super.getPreferredSize().width, height);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, stripHeight());
    }

    /**
     * Gives 30 pixels when there are no tabs, when the UI reports no usable bounds, or when it
     * throws; otherwise a 24-pixel tab yields 30.
     */
    int stripHeight() {
        if (getTabCount() == 0) {
            return 30;
        }
        try {
            Rectangle bounds = getUI().getTabBounds(this, 0);
            if (bounds == null || bounds.height <= 0) {
                return 30;
            }
            return bounds.height + 6;
        } catch (Exception e) {
            return 30;
        }
    }
}
