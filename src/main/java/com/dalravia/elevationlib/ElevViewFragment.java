/*
 * Builds the screen and carries out what native code asks of it. onCreateView makes the
 * PlatformAPI and MainViewImpl pair that every later call goes through, and puts the 3D view in a
 * FrameLayout that later also holds the HTML popup. The lifecycle callbacks pass each state change
 * on to PlatformAPI. The HTML popup and the share chooser each keep their request data while open,
 * and run its callback exactly once when they close. The email, review and publisher-search
 * requests start other activities and keep no state.
 */
package com.dalravia.elevationlib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalravia.elevationlib.PlatformAPI.OpenHtmlData;
import com.dalravia.elevationlib.PlatformAPI.OpenShareViewData;
import com.dalravia.elevationlib.PlatformAPI.SendEmailData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's screen: an OsgView filling the container, joined to the native main view through
 * PlatformAPI and MainViewImpl, under the views that native code asks for.
 */
public class ElevViewFragment extends Fragment
{
	private static final String LogTag = "ElevViewFragment";
	private static final int kShareRequestCode = 1;

	/**
	 * Package-private so that tests can drive the fragment as native code would; it is set in
	 * onCreateView, so the lifecycle methods below must not run before it.
	 */
	PlatformAPI platformAPI;
	MainViewImpl mainViewImpl;
	/**
	 * Holds the 3D view as child 0 and, while one is open, the HTML popup above it.
	 */
	private FrameLayout mLayout;

	// The open HTML view and its data, or null
	private View mHtmlView;
	private OpenHtmlData mOpenHtmlData;

	// The picture for the next share, and the share whose chooser is open
	private Bitmap mShareImage;
	private OpenShareViewData mOpenShareData;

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
		// Must come before getCPPModelView below, which hands the native model view to the
		// OsgView.
		mainViewImpl.initMainViewImpl(platformAPI);
		try
		{
			// Creating the OsgView may throw InstantiationException; the layout is then returned
			// without a 3D view, and the HTML popup can still be added to it.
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
		// The pause state is reported before super.onPause, the reverse of start and resume.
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
		// getActivity is still attached at this point in onStop, so the finish call below can use
		// it.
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
		// Reads the status from MainActivity's licence handler; for LicenseHandler this is 0 until
		// the server has answered.
		platformAPI.updateStatus(MainActivity.getLicenseStatus());
	}

	/** Back closes an open HTML view; returns false when there is none. */
	public boolean onBackPressed()
	{
		if (mHtmlView == null)
			return false;
		closeHtmlView();
		return true;
	}

	/** Shows a bordered popup over the 3D view: a title bar above a WebView that loads the address. */
	public void openHtmlView(OpenHtmlData openHtmlData)
	{
		// Closes any earlier popup first, which runs that popup's callback, so at most one popup
		// is ever open.
		closeHtmlView();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// In inches: at most the max size and the screen less its margins, then the aspect ratio
		// kept by shrinking the side that is too long, and never narrower than the min width
		float fWidth = Math.min(openHtmlData.m_fMaxWidthInches, metrics.widthPixels / metrics.xdpi - 2 * openHtmlData.m_fMarginInches);
		float fHeight = Math.min(openHtmlData.m_fMaxHeightInches, metrics.heightPixels / metrics.ydpi - 2 * openHtmlData.m_fMarginInches);
		// Example at 160 dpi on a 320x470 screen with max 3, margin 0.25 and ratio 0.5: the width
		// is min(3, 1.5) = 1.5 and the height min(3, 2.4375) = 2.4375. Since 1.5 > 1.21875 the
		// width becomes 1.21875; a min width of 1.3 then raises it, and the height is not redone,
		// so the ratio no longer holds.
		if (fWidth > fHeight * openHtmlData.m_fAspectRatioWH)
			fWidth = fHeight * openHtmlData.m_fAspectRatioWH;
		else
			fHeight = fWidth / openHtmlData.m_fAspectRatioWH;
		fWidth = Math.max(fWidth, openHtmlData.m_fMinWidthInches);

		Activity activity = getActivity();
		LinearLayout popup = new LinearLayout(activity);
		popup.setOrientation(LinearLayout.VERTICAL);
		popup.setBackgroundColor(openHtmlData.m_nBorderColor);
		// Inches are turned into pixels with the display's dpi; for example 0.05 inch at 160 dpi
		// gives an 8 pixel border.
		int iBorder = (int)(openHtmlData.m_fBorderWidthInches * metrics.xdpi);
		popup.setPadding(iBorder, iBorder, iBorder, iBorder);

		TextLabel title = new TextLabel(activity);
		title.setFontHeight(0);
		title.setGravity(0.5f, 0.5f);
		title.setText(openHtmlData.m_strTitle);
		title.setTextColor(openHtmlData.m_nTitleTextColor);
		popup.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(openHtmlData.m_fTitleHeightInches * metrics.ydpi)));

		// The page's frame shows the loading colour until the WebView has loaded the page
		FrameLayout page = new FrameLayout(activity);
		page.setBackgroundColor(openHtmlData.m_nLoadingColor);
		WebView webView = new WebView(activity);
		// The WebView stays invisible so that the frame's loading colour shows until
		// onPageFinished makes it visible.
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				view.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl(openHtmlData.m_bIsFile ? Uri.fromFile(new File(openHtmlData.m_strAddress)).toString() : openHtmlData.m_strAddress);
		page.addView(webView);
		// A height of 0 with weight 1 gives the page all the height left below the fixed-height
		// title.
		popup.addView(page, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		mHtmlView = popup;
		mOpenHtmlData = openHtmlData;
		// The popup is centred in the layout at the size worked out above, converted to pixels.
		mLayout.addView(popup, new FrameLayout.LayoutParams((int)(fWidth * metrics.xdpi), (int)(fHeight * metrics.ydpi), Gravity.CENTER));
	}

	/** Removes the HTML view, if open, and runs its data's callback. */
	public void closeHtmlView()
	{
		if (mHtmlView != null)
		{
			mLayout.removeView(mHtmlView);
			// Both fields are cleared before the callback runs, so a callback that opens or closes
			// a view finds none open.
			mHtmlView = null;
			OpenHtmlData openHtmlData = mOpenHtmlData;
			mOpenHtmlData = null;
			openHtmlData.CallCallback();
		}
	}

	public void setShareImage(Bitmap bitmap)
	{
		// Kept for every later share until replaced; openShareView never clears it.
		mShareImage = bitmap;
	}

	/** Offers the kept picture, the subject and the message through the system's share chooser. */
	public void openShareView(OpenShareViewData openShareData)
	{
		// A share that is still pending runs its callback before the new one replaces it.
		closeShareView();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, openShareData.m_strSubject);
		intent.putExtra(Intent.EXTRA_TEXT, openShareData.m_strMessage);
		if (mShareImage != null)
		{
			// The app that the user picks reads the picture from a file in the app's cache
			File file = new File(getActivity().getExternalCacheDir(), "share.png");
			try
			{
				FileOutputStream out = new FileOutputStream(file);
				mShareImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				// The type becomes image/png only after the write succeeds; if it fails, the share
				// is sent as plain text without a picture.
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			catch (IOException e)
			{
				Log.e(LogTag, "openShareView: " + e.toString());
			}
		}
		mOpenShareData = openShareData;
		// The location name is the chooser's title. The request code lets onActivityResult tell
		// this result apart from others.
		startActivityForResult(Intent.createChooser(intent, openShareData.m_strLocationName), kShareRequestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result for the chooser closes the share, whether the user picked an app or
		// cancelled.
		if (requestCode == kShareRequestCode)
			closeShareView();
	}

	/** Drops a pending share, if any, and runs its data's callback. */
	public void closeShareView()
	{
		if (mOpenShareData != null)
		{
			OpenShareViewData openShareData = mOpenShareData;
			mOpenShareData = null;
			openShareData.CallCallback();
		}
	}

	public void sendEmail(SendEmailData sendEmailData)
	{
		// The address is appended to "mailto:", so ACTION_SENDTO opens only mail apps with that
		// recipient filled in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + sendEmailData.m_strAddress));
		intent.putExtra(Intent.EXTRA_SUBJECT, sendEmailData.m_strSubject);
		intent.putExtra(Intent.EXTRA_TEXT, sendEmailData.m_strMessage);
		startActivity(intent);
	}

	/** The store's page of this app. */
	public void reviewApp()
	{
		// Uses the running app's package name, so each app that is built on this library opens its
		// own store page.
		viewAddress("market://details?id=" + getActivity().getPackageName());
	}

	/** The store's search for the publisher's apps. */
	public void viewDalraviaApps()
	{
		viewAddress("market://search?q=pub:Dalravia");
	}

	private void viewAddress(String strAddress)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strAddress)));
	}
}
