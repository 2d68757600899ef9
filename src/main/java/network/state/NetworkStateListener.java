package network.state;

import work.WorkItem;

public interface NetworkStateListener {
    /**
     * Receives the new state for one work item type.
     */
    void onNetworkStateChanged(WorkItem type, StateUpdate state);
}
