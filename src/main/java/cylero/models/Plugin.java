package cylero.models;

import java.util.List;

import javax.swing.JComponent;

import cylero.api.plugin.InviteDetails;
import cylero.api.plugin.PeerActionsRegistrar;
import cylero.api.plugin.PluginWorkspace;
import cylero.control.ConnectionManager;
import cylero.models.Messages.Message;
import cylero.net.tcp.TcpConnection;

public abstract class Plugin 
{
	public abstract String getName();

	/** Nome exibido na UI; por padrão, {@link #getName()}. */
	public String getDisplayName() {
		return getName();
	}
	
	public abstract String getAuthor();
	
	public abstract String getVersion();
	
	public abstract String getIdentifier();

	private JComponent shellWorkspaceContent;

	/**
	 * Conteúdo dedicado do plugin na aba lateral (painel central do workspace). Registre uma vez no
	 * {@link #createPlugin}; não use estado em {@code static}.
	 */
	protected final void bindShellWorkspaceContent(JComponent content) {
		this.shellWorkspaceContent = content;
	}

	public final JComponent getShellWorkspaceContent() {
		return shellWorkspaceContent;
	}

	public abstract void createPlugin(ConnectionManager connectionManager, PluginWorkspace workspace);

	/** Registra ações sobre participantes. */
	public void installPeerActions(PeerActionsRegistrar registrar) {
	}

	/** Chamado quando o convite para esta sessão de plugin é aceito. */
	public void onInviteAccepted(InviteDetails invite) {
	}

	/** Chamado quando a aba lateral deste plugin é fechada. */
	public void onShellTabClosed() {
	}

	public abstract List<Class<? extends Message>> getMessages();
	
	public abstract void receiveMessage(Message message);
	
	public boolean receiveAllTypes()
	{
		return false;
	}
	
	public boolean receivePrivateConnection(TcpConnection connection)
	{
		return false;
	}
	
	public boolean receiveBytes(TcpConnection connection, byte[] bytes)
	{
		return false;
	}
	
	public boolean onSocketClosed(TcpConnection connection)
	{
		return false;
	}
}
