/*
 * Binds to the identifier service by explicit action and package, then blocks on a latch until
 * onServiceConnected stores the binder. It then makes one raw binder transaction and reads the id
 * string from the reply. The outer finally unbinds on every path. A failure ends in an IOException
 * (no service, timeout, null binder, empty id), in the exception rethrown by readException, or in
 * the main-thread IllegalStateException.
 */
package com.ralvanex.acountry.advertising;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' identifier service. It waits for the
 * service, so it must not be called on the main thread. Throws when no service answers.
 */
public class AdvertisingIdClient
{
	private final static String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
	private final static String SERVICE_PACKAGE = "com.google.android.gms";
	private final static String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private final static int TRANSACTION_GET_ID = 1;
	private final static long CONNECT_TIMEOUT_SECONDS = 10;

	public static class AdInfo
	{
		private final String id;

		AdInfo(String id)
		{
			this.id = id;
		}

		/** Never null or empty. */
		public String getId()
		{
			return id;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Cannot be called from the main thread");

		// A one-element array lets the anonymous connection hand the binder back to this method,
		// because the callback can only capture effectively final locals.
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent intent = new Intent(SERVICE_ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		try {
			if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
				throw new IOException("advertising id service not found");
			// Waits at most 10 seconds. Service connection callbacks arrive on the main thread, so
			// waiting here from that thread could only time out.
			if (!connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS))
				throw new IOException("advertising id service timed out");
			if (binder[0] == null)
				throw new IOException("advertising id service gave no binder");

			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id;
			try {
				// The interface token must match the service's descriptor. readException rethrows
				// any error the service wrote, before the id string is read.
				data.writeInterfaceToken(SERVICE_DESCRIPTOR);
				binder[0].transact(TRANSACTION_GET_ID, data, reply, 0);
				reply.readException();
				id = reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
			if (id == null || id.length() == 0)
				throw new IOException("advertising id service gave no id");
			return new AdInfo(id);
		} finally {
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				// not bound
			}
		}
	}
}
