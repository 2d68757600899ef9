// Stand-in for the outside app's AIDL callback (exampledev.aidlbridge.IBridgeCallback), which no
// registry serves: IBridge.dispatch hands one over; the outside app's own calls on it are not made here.
package bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IBridgeCallback extends IInterface {
    String DESCRIPTOR = "exampledev.aidlbridge.IBridgeCallback";

    abstract class Stub extends Binder implements IBridgeCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The local callback a binder holds, or a handle on a remote one; null gives null. */
        public static IBridgeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBridgeCallback) {
                return (IBridgeCallback) local;
            }
            return () -> binder;
        }
    }
}
