/*
 * Immutable message carrying a user name and an instance id, both fixed at construction.
 */
package cylero.models.Messages;

public class GoodbyeMessage extends Message
{
    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String instanceId;

    public GoodbyeMessage(String userName, String instanceId)
    {
        super(true);
        this.userName = userName;
        this.instanceId = instanceId;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getInstanceId()
    {
        return instanceId;
    }
}
