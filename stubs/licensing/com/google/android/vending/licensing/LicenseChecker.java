/*
 * Stand-in for the store's licensing library and its licence server, which cannot be had here.
 * The server always refuses: every check is answered with dontAllow, later, posted to the GUI
 * thread as the server's answer is.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;

public class LicenseChecker
{
	/** Receives the server's answer on the GUI thread. */
	public interface Callback
	{
		void allow();
		void dontAllow();
	}

	private final Handler mHandler;

	/**
	 * The library's constructor also takes a Policy and the public key.
	 */
	public LicenseChecker(Context context)
	{
		mHandler = new Handler(context.getMainLooper());
	}

	public void checkAccess(final Callback callback)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.dontAllow();
			}
		});
	}
}
