/*
 * Callback that receives a fresh snapshot of known peers whenever they change.
 */
package cylero.control;

import java.util.List;

import cylero.models.User;

public interface PeerListener {
    void onPeersChanged(List<User> peers);
}
