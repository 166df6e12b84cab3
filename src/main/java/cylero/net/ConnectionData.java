/*
 * Serializable record describing one connection: its id, name, owner and owner address, plugin id,
 * TCP or UDP protocol, and server or client role.
 */
package cylero.net;

import java.io.Serializable;

public record ConnectionData(String id, String connectionName, String ownerName, String ownerAdress, String pluginId, ConnectionProtocol connectionProtocol, ConnectionType connectionType) implements Serializable {

    public enum ConnectionProtocol {
        TCP,
        UDP
    }
    
    public enum ConnectionType {
        SERVER,
        CLIENT
    }

}
