/*
 * Starts a new LicenseChecker with itself as the callback on each CheckLicense call. allow and
 * dontAllow store status 1 or 2 and then notify MainActivity, so the stored status is already set
 * when MainActivity reads it back through getLicenseStatus. If neither callback runs, the status
 * stays 0.
 */
package com.dalravia.elevationmars;

import android.content.Context;

import com.dalravia.elevationlib.MainActivity;
import com.google.android.vending.licensing.LicenseChecker;

/**
 * Asks the store's licence server and keeps its answer. The answer comes later, on the GUI
 * thread, and is handed on by MainActivity.LicenseCheckComplete.
 */
class LicenseHandler implements MainActivity.ILicenseHandler, LicenseChecker.Callback
{
	/** Values of getLicenseStatus: unknown (0) until the server has answered. */
	static final int kLicenseStatusUnknown = 0, kLicenseStatusLicensed = 1, kLicenseStatusNotLicensed = 2;

	private final Context mContext;
	private int miLicenseStatus = kLicenseStatusUnknown;

	LicenseHandler(Context context)
	{
		mContext = context;
	}

	@Override
	public void CheckLicense()
	{
		new LicenseChecker(mContext).checkAccess(this);
	}

	@Override
	public int getLicenseStatus()
	{
		return miLicenseStatus;
	}

	@Override
	public void allow()
	{
		licenseAnswered(kLicenseStatusLicensed);
	}

	@Override
	public void dontAllow()
	{
		licenseAnswered(kLicenseStatusNotLicensed);
	}

	private void licenseAnswered(int iStatus)
	{
		// The status is stored before the notice is sent, because MainActivity reads it back
		// through getLicenseStatus.
		miLicenseStatus = iStatus;
		MainActivity.LicenseCheckComplete();
	}
}
