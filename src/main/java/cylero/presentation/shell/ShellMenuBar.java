/*
 * Menu bar with a single "Ajuda" menu whose "Sobre" item opens a new AboutDialog on each click.
 */
package cylero.presentation.shell;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** Menubar do shell: apenas menu Ajuda (Sobre). */
public final class ShellMenuBar extends JMenuBar {

	public ShellMenuBar() {
		JMenu help = new JMenu("Ajuda");
		JMenuItem about = new JMenuItem("Sobre");
		about.addActionListener(e -> new AboutDialog().setVisible(true));
		help.add(about);
		add(help);
	}
}
