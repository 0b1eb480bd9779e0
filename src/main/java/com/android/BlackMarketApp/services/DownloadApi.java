/*
 * Binder interface through which callers reach a DownloadLinker. Stub attaches itself under the
 * interface's class name. asInterface can then get the service's own object back from the IBinder,
 * with no marshalling.
 */
package com.android.BlackMarketApp.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * DownloadQueue's binder interface. The service runs in the app's process, so the binder is
 * always the service's own Stub.
 */
public interface DownloadApi extends IInterface {

	DownloadLinker getDownloadLinker() throws RemoteException;

	public static abstract class Stub extends Binder implements DownloadApi {
		/**
		 * Using the interface's class name as the descriptor ties Stub and asInterface to the same
		 * key.
		 */
		private static final String DESCRIPTOR = DownloadApi.class.getName();

		public Stub() {
			// Registers this object, so queryLocalInterface on it returns the object itself.
			attachInterface(this, DESCRIPTOR);
		}

		public static DownloadApi asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// queryLocalInterface gives null for a binder with no local interface under this
			// descriptor, so callers can get null here as well as for a null binder.
			return (DownloadApi) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
