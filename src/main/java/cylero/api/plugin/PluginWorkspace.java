/*
 * The shell as a plugin sees it: it can open or focus its own tab, showing the content it bound,
 * and show a message in the status line.
 */
package cylero.api.plugin;

public interface PluginWorkspace {

    /** Abre (ou foca) a aba deste plugin com o conteúdo registrado. */
    void openOrFocusTab();

    void setStatusMessage(String message);
}
