/*
 * Immutable row model for the peer list: either the single broadcast entry or one known peer, with
 * display name, instance id, address, notification count and flags. All fields are final and set
 * once in the seven-argument constructor; the six-argument form only defaults the activity
 * indicator to false.
 */
package cylero.application.presence;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Linha de user na view ("Todos" + peers).
 */
public final class UserPeerView {

    private final String displayName;
    private final String instanceId;
    private final InetAddress inetAddress;
    private final int notificationCount;
    private final boolean activityIndicator;
    private final boolean isSelf;
    private final boolean isBroadcastTarget;

    public UserPeerView(String displayName, String instanceId, InetAddress inetAddress,
                        int notificationCount, boolean isSelf, boolean isBroadcastTarget) {
        this(displayName, instanceId, inetAddress, notificationCount, false, isSelf, isBroadcastTarget);
    }

    public UserPeerView(String displayName, String instanceId, InetAddress inetAddress,
                        int notificationCount, boolean activityIndicator, boolean isSelf,
                        boolean isBroadcastTarget) {
        this.displayName = displayName;
        this.instanceId = instanceId;
        this.inetAddress = inetAddress;
        this.notificationCount = notificationCount;
        this.activityIndicator = activityIndicator;
        this.isSelf = isSelf;
        this.isBroadcastTarget = isBroadcastTarget;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * The broadcast row stores no address, so callers get an empty Optional for it instead of
     * null.
     */
    public Optional<InetAddress> getInetAddress() {
        return Optional.ofNullable(inetAddress);
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public boolean hasActivityIndicator() {
        return activityIndicator;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public boolean isBroadcastTarget() {
        return isBroadcastTarget;
    }

    /**
     * Builds a fresh instance on each call with the same values as the first row of
     * PresenceService.listPeerViews, so both agree on the name, the null id and address, and the
     * broadcast flag.
     */
    public static UserPeerView broadcastTarget() {
        return new UserPeerView("Todos", null, null, 0, false, false, true);
    }

}
