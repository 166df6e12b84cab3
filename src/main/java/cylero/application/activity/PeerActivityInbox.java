/*
 * Peer activity waiting to be seen, read against the current focus. The change callback starts as
 * a no-op and the setter never stores null.
 */
package cylero.application.activity;

public final class PeerActivityInbox {

    private PeerActivityFocus focus;
    private Runnable onChanged = () -> {};

    public void setFocus(PeerActivityFocus focus) {
        this.focus = focus;
    }

    public void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged != null ? onChanged : () -> {};
    }
}
