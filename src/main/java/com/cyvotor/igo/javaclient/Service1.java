/*
 * Binder plumbing for one call. The Proxy writes the interface token, the string and only the
 * length of the out array (-1 for null). The Stub checks the token, creates an empty array of that
 * length, lets function1 fill it and writes it back, and the Proxy reads the reply into the
 * caller's array. asInterface hands out either the in-process object or a Proxy, so callers use
 * the same interface either way.
 */
package com.cyvotor.igo.javaclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The main service's interface, written as AIDL would give it for
 * "void function1(in String arg, out String[] result)".
 */
public interface Service1 extends IInterface {

	public static abstract class Stub extends Binder implements Service1 {
		private static final String DESCRIPTOR = "com.cyvotor.igo.javaclient.Service1";
		/**
		 * The first code open to user methods; Proxy and Stub must agree on it.
		 */
		static final int TRANSACTION_function1 = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that
		 * marshals the calls.
		 */
		public static Service1 asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process the Stub itself is returned, so function1 then writes straight
			// into the caller's array without any parceling.
			if (iin != null && iin instanceof Service1) {
				return (Service1) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_function1: {
				// Rejects a parcel written for another descriptor by throwing SecurityException.
				data.enforceInterface(DESCRIPTOR);
				final String arg0 = data.readString();
				final int length = data.readInt();
				// Only the length crosses the binder, so function1 starts from an array of nulls
				// and never from the caller's values.
				final String[] arg1 = (length < 0) ? null : new String[length];
				this.function1(arg0, arg1);
				reply.writeNoException();
				reply.writeStringArray(arg1);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements Service1 {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void function1(String arg, String[] result) throws RemoteException {
				final Parcel data = Parcel.obtain();
				final Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(arg);
					data.writeInt(result == null ? -1 : result.length);
					mRemote.transact(Stub.TRANSACTION_function1, data, reply, 0);
					// Rethrows an exception that the remote side wrote into the reply, before any
					// result is read.
					reply.readException();
					reply.readStringArray(result);
				} finally {
					// Recycled in finally so the pooled parcels go back even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/** fills result (an out array) from arg */
	public void function1(String arg, String[] result) throws RemoteException;
}
