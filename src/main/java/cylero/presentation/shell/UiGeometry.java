/*
 * Static helpers that size and center windows on the default screen. Screen bounds come from the
 * default device configuration, then the toolkit screen size, then the maximum window bounds.
 * Window sizes fall back from actual to preferred to a 320 by 240 floor. presentWindow centers
 * before showing, then again on open, on show and after pending events, so later size changes
 * still end centered.
 */
package cylero.presentation.shell;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Tamanho e posição de janelas pela área do monitor.
 */
public final class UiGeometry {

    private UiGeometry() {}

    public static Dimension fractionOfScreen(double widthFraction, double heightFraction) {
        Rectangle bounds = usableScreenBounds();
        // Floors of 320 by 240: half of a 1920-wide screen gives 960, but half of a 400-wide one
        // gives 200, raised to 320.
        int w = Math.max(320, (int) (bounds.width * widthFraction));
        int h = Math.max(240, (int) (bounds.height * heightFraction));
        return new Dimension(w, h);
    }

    /**
     * Limites da tela padrão; recorre ao tamanho informado pelo Toolkit e, por fim, aos limites máximos de janela.
     */
    public static Rectangle usableScreenBounds() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The device query is skipped in headless mode, where it is not available.
        if (!GraphicsEnvironment.isHeadless()) {
            Rectangle configBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            if (configBounds.width > 0 && configBounds.height > 0) {
                return configBounds;
            }
        }
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (screen.width > 0 && screen.height > 0) {
            return new Rectangle(0, 0, screen.width, screen.height);
        }
        return ge.getMaximumWindowBounds();
    }

    public static Dimension effectiveSize(Dimension size, Dimension preferred) {
        // Each axis falls back on its own: an unsized window preferring 800 by 600 gives 800 by
        // 600, and if both are zero it gives 320 by 240.
        int w = size.width > 0 ? size.width : preferred.width;
        int h = size.height > 0 ? size.height : preferred.height;
        if (w <= 0) {
            w = preferred.width > 0 ? preferred.width : 320;
        }
        if (h <= 0) {
            h = preferred.height > 0 ? preferred.height : 240;
        }
        return new Dimension(w, h);
    }

    public static Dimension effectiveWindowSize(Window window) {
        return effectiveSize(window.getSize(), window.getPreferredSize());
    }

    public static Point centerLocation(Rectangle bounds, Dimension windowSize) {
        // A 1920-wide screen with an 800-wide window gives an offset of 560. A window wider than
        // the screen gets offset 0 instead of a negative one, keeping its left edge visible.
        int x = bounds.x + Math.max(0, (bounds.width - windowSize.width) / 2);
        int y = bounds.y + Math.max(0, (bounds.height - windowSize.height) / 2);
        return new Point(x, y);
    }

    /** Centraliza a janela de imediato. */
    public static void centerOnScreen(Window window) {
        // Platform placement is turned off so it does not replace the location set below.
        window.setLocationByPlatform(false);
        Rectangle bounds = usableScreenBounds();
        Dimension size = effectiveWindowSize(window);
        Point location = centerLocation(bounds, size);
        window.setLocation(location);
    }

    public static void installCenterOnShow(Window window) {
        window.setLocationByPlatform(false);
        WindowAdapter windowAdapter = new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                centerOnScreen(window);
            }
        };
        ComponentAdapter componentAdapter = new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (e.getComponent() == window) {
                    centerOnScreen(window);
                }
            }
        };
        window.addWindowListener(windowAdapter);
        window.addComponentListener(componentAdapter);
    }

    public static void presentWindow(Window window) {
        installCenterOnShow(window);
        centerOnScreen(window);
        window.setVisible(true);
        // Centers once more after queued events, by which time the shown window has its settled
        // size.
        SwingUtilities.invokeLater(() -> centerOnScreen(window));
    }
}
