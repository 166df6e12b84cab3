/*
 * Wraps a socket with length-prefixed framing: each frame is a 4-byte big-endian length followed
 * by that many bytes. It holds the sender, receiver and private flag set by this package, and
 * stamps the time of every successful send or receive so hasTimedOut can compare idle time against
 * the last timeout set.
 */
package cylero.net.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class TcpConnection {

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final InetAddress address;
    private String sender;
    private String receiver;
    private boolean isPrivate;
    private volatile long lastActivity;
    private long timeout;

    TcpConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
        this.address = socket.getInetAddress();
        this.lastActivity = System.currentTimeMillis();
        this.timeout = ConnectionFactory.STANDARD_TIMEOUT;
    }

    /**
     * Synchronized so concurrent senders cannot interleave one frame's length with another's body.
     * Example: a 3-byte message goes out as 7 bytes.
     */
    public synchronized void send(byte[] message) throws IOException {
        output.writeInt(message.length);
        output.write(message);
        output.flush();
        updateLastActivity();
    }

    /**
     * Blocks until a whole frame arrives or the read timeout expires. A length of 0 yields an
     * empty array; a short read from readNBytes means the stream ended mid-frame.
     */
    byte[] receive() throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Invalid message length.");
        }

        byte[] message = input.readNBytes(length);
        if (message.length != length) {
            throw new IOException("Connection closed before receiving the complete message.");
        }

        updateLastActivity();
        return message;
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    void close() throws IOException {
        socket.close();
    }

    public InetAddress getAddress() {
        return address;
    }

    private void updateLastActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * The value is used both as the socket read timeout and as the idle threshold for hasTimedOut.
     */
    void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
        this.timeout = timeout;
    }

    /**
     * Example: with timeout 300000 and the last activity exactly 300000 ms ago the result is true,
     * because the comparison is >=.
     */
    boolean hasTimedOut() {
        return (System.currentTimeMillis() - lastActivity) >= this.timeout;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    void setSender(String sender) {
        this.sender = sender;
    }

    void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

}
