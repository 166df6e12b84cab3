/*
 * Carries the private flag and the two endpoint names sent as the first frame of a TCP connection;
 * createResponse builds the reply by swapping sender and receiver and keeping the flag.
 */
package cylero.net.tcp;

import cylero.models.Messages.Message;

class HandshakeMessage extends Message {

    private final boolean isPrivate;
    private final String sender;
    private final String receiver;

    public HandshakeMessage(boolean isPrivate, String sender, String receiver) {
        this.isPrivate = isPrivate;
        this.sender = sender;
        this.receiver = receiver;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public HandshakeMessage createResponse() {
        return new HandshakeMessage(isPrivate, receiver, sender);
    }

}
