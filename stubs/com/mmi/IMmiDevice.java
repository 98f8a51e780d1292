/*
 * Stand-in for the Nautiz X6P's own system service interface behind "mmi_device", which no
 * registry serves: the binder interface with the one method that SerialPort calls. Local
 * services only; the handheld's service is the Stub that implements it.
 */
package com.mmi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMmiDevice extends IInterface {

    void writeForBackNode(String file, String data) throws RemoteException;

    abstract class Stub extends Binder implements IMmiDevice {
        private static final String DESCRIPTOR = "com.mmi.IMmiDevice";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Non-local binders give null; AIDL stubs return proxies.
         */
        public static IMmiDevice asInterface(IBinder obj) {
            return (IMmiDevice) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
