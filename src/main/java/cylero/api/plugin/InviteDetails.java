/*
 * What a plugin learns of an accepted session invite: who sent it, to whom, for which plugin, and
 * its kind and payload.
 */
package cylero.api.plugin;

import cylero.application.invites.SessionInviteKind;

public record InviteDetails(
        String inviteId,
        String fromInstanceId,
        String fromDisplayName,
        String toInstanceId,
        String pluginId,
        SessionInviteKind kind,
        String payload) {
}
