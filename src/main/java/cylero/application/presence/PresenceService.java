/*
 * Bridges presence traffic to HeartbeatManager and turns its peer set into rows for a peer list
 * view. Incoming heartbeats and goodbyes are forwarded unchanged, so HeartbeatManager owns the
 * peer map and its listener notifications, while listPeerViews only reads a snapshot of it. The
 * inbox collaborators are kept as fields and are null when the shorter constructors are used.
 */
package cylero.application.presence;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import cylero.application.activity.PeerActivityInbox;
import cylero.application.invites.InviteInboxService;
import cylero.control.HeartbeatManager;
import cylero.models.Messages.GoodbyeMessage;
import cylero.models.Messages.HeartbeatMessage;
import cylero.models.User;

public final class PresenceService {

    private final HeartbeatManager heartbeatManager;
    private final InviteInboxService inviteInboxService;
    private final PeerActivityInbox peerActivityInbox;

    public PresenceService(HeartbeatManager heartbeatManager) {
        this(heartbeatManager, null, null);
    }

    public PresenceService(HeartbeatManager heartbeatManager, InviteInboxService inviteInboxService) {
        this(heartbeatManager, inviteInboxService, null);
    }

    public PresenceService(HeartbeatManager heartbeatManager, InviteInboxService inviteInboxService,
                           PeerActivityInbox peerActivityInbox) {
        this.heartbeatManager = heartbeatManager;
        this.inviteInboxService = inviteInboxService;
        this.peerActivityInbox = peerActivityInbox;
    }

    public void onHeartbeat(HeartbeatMessage msg, InetAddress from) {
        heartbeatManager.receiveHeartbeat(msg, from);
    }

    public void onGoodbye(GoodbyeMessage msg) {
        heartbeatManager.receiveGoodbye(msg);
    }

    /**
     * Lista para view: opção broadcast primeiro, depois pares.
     */
    public List<UserPeerView> listPeerViews() {
        List<UserPeerView> views = new ArrayList<>();
        views.add(new UserPeerView("Todos", null, null, 0, false, false, true));
        String selfId = heartbeatManager.getInstanceId();
        // getPeers returns a copy, so peers arriving or timing out during the loop do not change
        // this list; row order follows the map's iteration, not the names.
        for (User user : heartbeatManager.getPeers()) {
            // The own instance is marked rather than filtered out; selfId is a random UUID string,
            // so it is never null here.
            boolean isSelf = selfId.equals(user.getInstanceId());
            views.add(new UserPeerView(
                    user.getUserName(),
                    user.getInstanceId(),
                    user.getAddress(),
                    inviteInboxService != null ? inviteInboxService.getNotificationCount(user.getInstanceId()) : 0,
                    false,
                    isSelf,
                    false
            ));
        }
        return views;
    }

    public UserPeerView broadcastTarget() {
        return UserPeerView.broadcastTarget();
    }

}
