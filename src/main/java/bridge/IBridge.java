/*
 * Binder interface with one one-way call, dispatch, which carries a callback binder and an int.
 * Stub is the receiving side and unpacks transaction code 1 into dispatch. asInterface returns the
 * local object within the same process, and otherwise a Proxy that packs the same arguments and
 * sends them without waiting for a reply.
 */
package bridge;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBridge extends IInterface {
    void dispatch(IBridgeCallback iBridgeCallback, int i) throws RemoteException;

    public abstract class Stub extends Binder implements IBridge {
        public Stub() {
            attachInterface(this, "exampledev.aidlbridge.IBridge");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface rejects a parcel written for another descriptor before any field is
            // read. Fields are then read in the order the proxy writes them.
            data.enforceInterface("exampledev.aidlbridge.IBridge");
            dispatch(IBridgeCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
            return true;
        }

        public static IBridge asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface("exampledev.aidlbridge.IBridge");
            // A local object that is not an IBridge is still wrapped in a Proxy rather than cast.
            if (local == null || !(local instanceof IBridge)) {
                return new Proxy(iBinder);
            }
            return (IBridge) local;
        }

        public static class Proxy implements IBridge {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void dispatch(IBridgeCallback iBridgeCallback, int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("exampledev.aidlbridge.IBridge");
                    data.writeStrongInterface(iBridgeCallback);
                    data.writeInt(i);
                    // Flag 1 is FLAG_ONEWAY, so transact returns without a reply parcel and
                    // exceptions thrown by dispatch are not reported back.
                    this.remote.transact(1, data, null, 1);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
