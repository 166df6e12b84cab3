/*
 * Callbacks the main window exposes: exiting, setting the user name and status message, and
 * reaching the connection manager.
 */
package cylero.presentation.shell;

import cylero.control.ConnectionManager;

/** Callbacks mínimos da janela principal. */
public interface ShellHost {

	void exit();

	void setUserName(String name);

	ConnectionManager getConnectionManager();

	void setStatusMessage(String message);
}
