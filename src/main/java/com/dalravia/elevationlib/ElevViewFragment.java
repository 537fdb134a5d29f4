package com.dalravia.elevationlib;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.dalravia.elevationlib.PlatformAPI.OpenHtmlData;
import com.dalravia.elevationlib.PlatformAPI.OpenShareViewData;
import com.dalravia.elevationlib.PlatformAPI.SendEmailData;

/**
 * The app's screen: an OsgView filling the container, joined to the native main view through
 * PlatformAPI and MainViewImpl, under the views that native code asks for.
 */
public class ElevViewFragment extends Fragment
{
	private static final String LogTag = "ElevViewFragment";

	PlatformAPI platformAPI;
	MainViewImpl mainViewImpl;
	private FrameLayout mLayout;

	public ElevViewFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Activity activity = getActivity();
		mLayout = new FrameLayout(activity);
		platformAPI = new PlatformAPI(activity);
		mainViewImpl = new MainViewImpl();
		mainViewImpl.initMainViewImpl(platformAPI);
		try
		{
			OsgView osgView = new OsgView(activity);
			OsgRefPtr pGraphicsWindowAndroid = new OsgRefPtr();
			pGraphicsWindowAndroid.reset(OsgView.newGraphicsWindowAndroid());
			osgView.setGraphicsWindowAndroid(pGraphicsWindowAndroid);
			osgView.setModelView(mainViewImpl.getCPPModelView());
			mLayout.addView(osgView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		catch (java.lang.InstantiationException e)
		{
			Log.e(LogTag, "No 3D view: " + e.getMessage());
		}
		return mLayout;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		platformAPI.stateChange(PlatformAPI.kStateStart);
		if (platformAPI.needLicenseCheck())
		{
			// Posted: a fragment restored by recreation starts inside MainActivity's super.onStart,
			// before the activity is current, and getLicenseStatus would not ask its handler.
			mLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateLicenseState();
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		platformAPI.stateChange(PlatformAPI.kStateResume);
	}

	@Override
	public void onPause()
	{
		platformAPI.stateChange(PlatformAPI.kStatePause);
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// The app goes to the background
		mainViewImpl.saveCurrentState();
		platformAPI.stateChange(PlatformAPI.kStateStop);
		super.onStop();
		if (platformAPI.shouldExitAppOnStop())
			getActivity().finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		platformAPI.screenPropertiesChanged();
		mainViewImpl.updateForNewScreenProperties();
	}

	public void updateLicenseState()
	{
		platformAPI.updateStatus(MainActivity.getLicenseStatus());
	}

	/** Returns true when it handled back. */
	public boolean onBackPressed()
	{
		return false;
	}

	public void openHtmlView(OpenHtmlData openHtmlData)
	{
	}

	public void closeHtmlView()
	{
	}

	public void setShareImage(Bitmap bitmap)
	{
	}

	public void openShareView(OpenShareViewData openShareData)
	{
	}

	public void closeShareView()
	{
	}

	public void sendEmail(SendEmailData sendEmailData)
	{
	}

	public void reviewApp()
	{
	}

	public void viewDalraviaApps()
	{
	}
}
