/*
 * Holds one plugin-defined action offered for peers: an id, a display label, the target kinds it
 * applies to and the handler to run; PeerActionBroker uses supports to decide where it is listed.
 */
package cylero.application.peeractions;

import java.util.EnumSet;
import java.util.Set;

/**
 * A single peer action registered by a plugin in the generic broker.
 */
public final class PeerAction {

    private final String id;
    private final String label;
    private final Set<PeerActionTarget> targets;
    private final PeerActionHandler handler;

    public PeerAction(String id, String label, Set<PeerActionTarget> targets, PeerActionHandler handler) {
        this.id = id;
        this.label = label;
        // EnumSet.copyOf detaches the set from the caller's collection and throws
        // IllegalArgumentException for an empty collection that is not itself an EnumSet, so at
        // least one target is needed.
        this.targets = EnumSet.copyOf(targets);
        this.handler = handler;
    }

    public static PeerAction of(String id, String label, PeerActionTarget target, PeerActionHandler handler) {
        return new PeerAction(id, label, Set.of(target), handler);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Set<PeerActionTarget> getTargets() {
        return targets;
    }

    public PeerActionHandler getHandler() {
        return handler;
    }

    public boolean supports(PeerActionTarget target) {
        return targets.contains(target);
    }
}
