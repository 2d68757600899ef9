// Stand-in for the outside app's AIDL callback (exampledev.aidlbridge), which no registry serves:
// IBridge.dispatch hands one over; its own calls are the outside app's and are not made here.
package bridge;

import android.os.IInterface;

public interface IBridgeCallback extends IInterface {
}
