/*
 * Message carrying a user name and an instance id, stamped with a wall-clock time.
 */
package cylero.models.Messages;

public class HeartbeatMessage extends Message
{
	private final String userName;
	private final long timestamp;
	private final String instanceId;

	public HeartbeatMessage(String userName, String instanceId) {
		this.userName = userName;
		this.instanceId = instanceId;
        // The time is taken when the object is built, by the constructing JVM's clock, not when it
        // is received.
        this.timestamp = System.currentTimeMillis();
	}

	public String getUserName() {
		return userName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getInstanceId() {
		return instanceId;
	}
}
