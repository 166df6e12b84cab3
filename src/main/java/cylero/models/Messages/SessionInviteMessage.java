/*
 * Immutable message describing an invite from one instance to another for a plugin session. It
 * carries an invite id, the sender's display name, a kind and a free-form string payload. Every
 * field is set once by the constructor and read back through getters, and nothing is validated.
 */
package cylero.models.Messages;

import cylero.application.invites.SessionInviteKind;

public class SessionInviteMessage extends Message
{
    private static final long serialVersionUID = 1L;

    private final String inviteId;
    private final String fromInstanceId;
    private final String fromDisplayName;
    private final String toInstanceId;
    private final String pluginId;
    private final SessionInviteKind kind;
    private final String payload;

    /**
     * Arguments are stored as given; null values pass straight through to the getters.
     */
    public SessionInviteMessage(
            String inviteId,
            String fromInstanceId,
            String fromDisplayName,
            String toInstanceId,
            String pluginId,
            SessionInviteKind kind,
            String payload)
    {
        super(true);
        this.inviteId = inviteId;
        this.fromInstanceId = fromInstanceId;
        this.fromDisplayName = fromDisplayName;
        this.toInstanceId = toInstanceId;
        this.pluginId = pluginId;
        this.kind = kind;
        this.payload = payload;
    }

    public String getInviteId()
    {
        return inviteId;
    }

    public String getFromInstanceId()
    {
        return fromInstanceId;
    }

    public String getFromDisplayName()
    {
        return fromDisplayName;
    }

    public String getToInstanceId()
    {
        return toInstanceId;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public SessionInviteKind getKind()
    {
        return kind;
    }

    public String getPayload()
    {
        return payload;
    }
}
