/*
 * Holds two connection ids and a byte payload in package-private fields, with no constructor
 * logic.
 */
package cylero.models.Messages;

public class UdpConnectionMessage extends Message
{
    String toConnectionId;
    String fromConnectionId;
    byte[] payload;
}
