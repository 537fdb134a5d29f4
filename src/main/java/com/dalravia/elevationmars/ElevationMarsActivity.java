/*
 * The launcher activity passes true to MainActivity and sets its LicenseHandler in the
 * constructor, before any lifecycle call can ask for it.
 */
package com.dalravia.elevationmars;

import com.dalravia.elevationlib.MainActivity;

/**
 * The launcher activity: a store build of MainActivity with a licence handler that asks the
 * store's licence server. It hands in no expansion-file handler, so MainActivity shows its
 * default layout.
 */
public class ElevationMarsActivity extends MainActivity
{
	public ElevationMarsActivity()
	{
		super(true);
		setLicenseHandler(new LicenseHandler(this));
	}
}
