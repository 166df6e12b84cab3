/*
 * Peer record with a name, an address, a last-seen time and an optional instance id, plus a
 * special broadcast user that stands for all participants. Name and address change through
 * updateIdentity and lastSeen through touch, while the instance id stays fixed. toString shows
 * only the name for the broadcast user or when no address is known, and otherwise appends the IPv4
 * form.
 */
package cylero.models;

import java.net.InetAddress;

import cylero.presentation.shell.PeerIpv4;

public class User 
{
	/** Identificador de instância usado para broadcast geral (não é um peer TCP). */
	public static final String BROADCAST_INSTANCE_ID = "__broadcast__";

	private String userName;
	private InetAddress address;
	/**
	 * volatile, so a timestamp written by touch on one thread is seen by readers on other threads.
	 */
	private volatile long lastSeen;
	private final String instanceId;

	/** Broadcast geral entre participantes. */
	public static User broadcastAll() {
		// Null address and lastSeen 0; isBroadcastTarget recognises it by the reserved instance
		// id.
		return new User("Todos", null, 0L, BROADCAST_INSTANCE_ID);
	}

	public boolean isBroadcastTarget() {
		// The constant comes first, so a null instanceId gives false instead of throwing.
		return BROADCAST_INSTANCE_ID.equals(instanceId);
	}

	public User(String userName, InetAddress address, long lastSeen)
	{
		// Leaves instanceId null, so such a user is never the broadcast target.
		this(userName, address, lastSeen, null);
	}

	public User(String userName, InetAddress address, long lastSeen, String instanceId)
	{
		this.userName = userName;
		this.address = address;
		this.lastSeen = lastSeen;
		this.instanceId = instanceId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getUserName()
	{
		return userName;
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public long getLastSeen()
	{
		return lastSeen;
	}

	public void touch(long timestamp)
	{
		lastSeen = timestamp;
	}

	/**
	 * Atualiza nome ou endereço do peer.
	 *
	 * @return {@code true} se nome ou endereço foram alterados
	 */
	public boolean updateIdentity(String newName, InetAddress newAddress)
	{
		// Null arguments mean no change. Example: the same name with a new address updates only
		// the address and returns true.
		boolean changed = false;
		if (newName != null && !newName.equals(userName))
		{
			userName = newName;
			changed = true;
		}

		if (newAddress != null && !newAddress.equals(address))
		{
			address = newAddress;
			changed = true;
		}

		return changed;
	}

	@Override
	public String toString()
	{
		if (isBroadcastTarget() || address == null)
		{
			return userName;
		}
		return userName + " (" + PeerIpv4.fromInetAddress(address) + ")";
	}
}
