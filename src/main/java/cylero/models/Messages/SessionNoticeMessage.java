/*
 * Immutable notice about a plugin session phase, carrying the sender's name and IP, a scope and a
 * transport mode. The channel is not kept as an object. Only its wire id string is stored, and
 * getChannel rebuilds the channel on every call.
 */
package cylero.models.Messages;

import cylero.application.messaging.TransportMode;
import cylero.application.session.SessionNoticeChannel;
import cylero.application.session.SessionNoticePhase;
import cylero.application.session.SessionNoticeScope;

public class SessionNoticeMessage extends Message
{
    private static final long serialVersionUID = 1L;

    private final String pluginId;
    private final SessionNoticePhase phase;
    private final String channelWireId;
    private final String senderDisplayName;
    private final String senderIp;
    private final SessionNoticeScope scope;
    private final TransportMode transportMode;

    public SessionNoticeMessage(
            String pluginId,
            SessionNoticePhase phase,
            SessionNoticeChannel channel,
            String senderDisplayName,
            String senderIp,
            SessionNoticeScope scope,
            TransportMode transportMode)
    {
        super(true);
        this.pluginId = pluginId;
        this.phase = phase;
        // A null channel stores a null wire id instead of failing.
        this.channelWireId = channel != null ? channel.wireId() : null;
        this.senderDisplayName = senderDisplayName;
        this.senderIp = senderIp;
        this.scope = scope;
        this.transportMode = transportMode;
    }

    public String getPluginId()
    {
        return pluginId;
    }

    public SessionNoticePhase getPhase()
    {
        return phase;
    }

    public SessionNoticeChannel getChannel()
    {
        // Converts the stored wire id back on each call, so the result depends on
        // SessionNoticeChannel.fromWireId at read time.
        return SessionNoticeChannel.fromWireId(channelWireId);
    }

    public String getSenderDisplayName()
    {
        return senderDisplayName;
    }

    public String getSenderIp()
    {
        return senderIp;
    }

    public SessionNoticeScope getScope()
    {
        return scope;
    }

    public TransportMode getTransportMode()
    {
        return transportMode;
    }
}
