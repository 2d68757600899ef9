package network.state;

import androidx.work.impl.constraints.ConstraintsState;
import androidx.work.impl.model.WorkSpec;

public interface NetworkStateListener {
    /**
     * Receives the new state for one work item.
     */
    void onNetworkStateChanged(WorkSpec workSpec, ConstraintsState state);
}
