/*
 * Keeps incoming session invites until the user accepts them. It tracks an unread count per sender
 * and routes each accepted invite to the handler registered for the invite's plugin. receive drops
 * self-sent and misaddressed invites, stores the message by invite id and raises the sender's
 * count. acceptInvite or acceptFirstInviteFrom later removes the invite, lowers the count and
 * calls the plugin handler. Both paths run the notifications-changed callback after updating
 * counts, so listeners can re-read getNotificationCount; an invite accepted before its plugin's
 * handler is set is consumed without being delivered.
 */
package cylero.application.invites;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import cylero.api.plugin.InviteDetails;
import cylero.control.HeartbeatManager;
import cylero.models.Messages.SessionInviteMessage;

/**
 * Entrada de convites: guarda convites pendentes, mantém contagens de
 * notificação por origem e despacha para o handler do plugin quando o
 * usuário aceita. Mudanças nas contagens são avisadas via
 * {@link #setOnNotificationsChanged(Runnable)}.
 */
public final class InviteInboxService {

    private final HeartbeatManager heartbeatManager;
    /**
     * Unread count per sender instance; entries are removed rather than kept at zero, so an absent
     * sender means a count of zero.
     */
    private final Map<String, Integer> notificationCountByFromInstance = new ConcurrentHashMap<>();
    private final Map<String, SessionInviteMessage> pendingByInviteId = new ConcurrentHashMap<>();
    private final Map<String, Consumer<InviteDetails>> handlersByPluginId = new ConcurrentHashMap<>();

    /**
     * Starts as a no-op and the setter never stores null, so receive and acceptInvite can run it
     * without checks.
     */
    private Runnable onNotificationsChanged = () -> {};
    /**
     * Set by acceptInvite; the plugin id of the invite accepted last.
     */
    private volatile String lastAcceptedPluginId;

    public InviteInboxService(HeartbeatManager heartbeatManager) {
        this.heartbeatManager = heartbeatManager;
    }

    /** Define o callback chamado quando as contagens de notificação mudam. */
    public void setOnNotificationsChanged(Runnable onNotificationsChanged) {
        this.onNotificationsChanged = onNotificationsChanged != null ? onNotificationsChanged : () -> {};
    }

    public void setInviteHandler(String pluginId, Consumer<InviteDetails> handler) {
        handlersByPluginId.put(pluginId, handler);
    }

    /**
     * Registra o convite e dispara o callback de notificação. Ignora convites
     * da própria instância e convites endereçados a outra instância.
     */
    public void receive(SessionInviteMessage message) {
        if (message.getFromInstanceId().equals(heartbeatManager.getInstanceId())) {
            return;
        }
        String to = message.getToInstanceId();
        // A null or blank recipient means the invite is for every instance; a named recipient must
        // be this instance.
        if (to != null && !to.isBlank() && !to.equals(heartbeatManager.getInstanceId())) {
            return;
        }

        // Example: two invites from the same sender leave two pending entries and a count of 2 for
        // that sender; the same invite received again only replaces its entry.
        if (pendingByInviteId.put(message.getInviteId(), message) == null) {
            notificationCountByFromInstance.merge(message.getFromInstanceId(), 1, Integer::sum);
        }
        onNotificationsChanged.run();
    }

    public int getNotificationCount(String fromInstanceId) {
        return notificationCountByFromInstance.getOrDefault(fromInstanceId, 0);
    }

    /**
     * Aceita um convite específico: remove do estoque, decrementa o badge,
     * monta {@link InviteDetails} e despacha para o handler do plugin alvo.
     *
     * @return true se o convite existia e foi consumido.
     */
    public boolean acceptInvite(String inviteId) {
        // Removing first makes the map the single claim on the invite: a second call with the same
        // id gets null and returns false.
        SessionInviteMessage message = pendingByInviteId.remove(inviteId);
        if (message == null) {
            return false;
        }

        decrementNotification(message.getFromInstanceId());

        InviteDetails details = new InviteDetails(
                message.getInviteId(),
                message.getFromInstanceId(),
                message.getFromDisplayName(),
                message.getToInstanceId(),
                message.getPluginId(),
                message.getKind(),
                message.getPayload()
        );

        lastAcceptedPluginId = message.getPluginId();
        // With no handler registered for the plugin, the invite is still consumed, the count still
        // drops and the method still returns true.
        Consumer<InviteDetails> handler = handlersByPluginId.get(message.getPluginId());
        if (handler != null) {
            handler.accept(details);
        }

        onNotificationsChanged.run();
        return true;
    }

    /**
     * Aceita o primeiro convite de uma origem específica e devolve o
     * pluginId alvo. Retorna null se não houver convite desta origem.
     */
    public String acceptFirstInviteFrom(String fromInstanceId) {
        // ConcurrentHashMap keeps no insertion order, so the invite picked is whichever entry from
        // this sender the iteration meets first, not necessarily the oldest.
        for (var entry : pendingByInviteId.entrySet()) {
            if (entry.getValue().getFromInstanceId().equals(fromInstanceId)) {
                if (acceptInvite(entry.getKey())) {
                    return entry.getValue().getPluginId();
                }
                // If that invite was removed between the scan and acceptInvite, the method returns
                // null instead of looking for another one from the same sender.
                return null;
            }
        }
        return null;
    }

    public String getLastAcceptedPluginId() {
        return lastAcceptedPluginId;
    }

    private void decrementNotification(String fromInstanceId) {
        // Count 2 becomes 1; count 1 maps to null, which removes the entry; an absent sender is
        // left untouched.
        notificationCountByFromInstance.computeIfPresent(fromInstanceId,
                (k, v) -> v <= 1 ? null : v - 1);
    }
}
