/*
 * Connection request message whose status is fixed at creation. The factories build a pending
 * request and then accepted or rejected copies of it.
 */
package cylero.models.Messages;

import cylero.net.ConnectionData;

public class ConnectionRequestMessage extends Message
{
    public enum RequestStatus
    {
        PENDING,
        ACCEPTED,
        REJECTED
    }
    
    private final String receiverId;
    private final ConnectionData senderData;
    private final RequestStatus status;
    
    /**
     * Private, so every instance comes from a factory and has a defined status.
     */
    private ConnectionRequestMessage(String receiverId, ConnectionData senderData, RequestStatus status)
    {
        this.receiverId = receiverId;
        this.senderData = senderData;
        this.status = status;
    }
    
    public static ConnectionRequestMessage pendingRequest(String receiverId, ConnectionData senderData)
    {
        return new ConnectionRequestMessage(receiverId, senderData, RequestStatus.PENDING);
    }
    
    /**
     * Copies the receiver id and sender data from the given request and changes only the status; a
     * new object is returned and the original is left as it is.
     */
    public static ConnectionRequestMessage acceptedRequest(ConnectionRequestMessage request)
    {
        return new ConnectionRequestMessage(request.receiverId, request.senderData, RequestStatus.ACCEPTED);
    }
    
    public static ConnectionRequestMessage rejectedRequest(ConnectionRequestMessage request)
    {
        return new ConnectionRequestMessage(request.receiverId, request.senderData, RequestStatus.REJECTED);
    }

    public RequestStatus getStatus() {
        return status;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public ConnectionData getSenderData() {
        return senderData;
    }
}
