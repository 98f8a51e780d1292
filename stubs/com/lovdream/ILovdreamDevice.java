/*
 * Stand-in for the Nautiz X6's own system service interface behind "lovd_device", which no
 * registry serves: the binder interface with the one method that SerialPort calls. Local
 * services only; the handheld's service is the Stub that implements it.
 */
package com.lovdream;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILovdreamDevice extends IInterface {

    void writeToFile(String file, String data) throws RemoteException;

    abstract class Stub extends Binder implements ILovdreamDevice {
        private static final String DESCRIPTOR = "com.lovdream.ILovdreamDevice";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; AIDL stubs return a proxy.
         */
        public static ILovdreamDevice asInterface(IBinder obj) {
            return (ILovdreamDevice) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
