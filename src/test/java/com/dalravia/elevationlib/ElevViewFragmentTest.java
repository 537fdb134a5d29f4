/*
 * Drives the running app's fragment through PlatformAPI, as native code would, and then runs the
 * main looper, because the effects show only after idle(). Native callbacks are identified by a
 * number passed as the function pointer, and each run is counted from the recorded
 * "PlatformAPI.callStdFunction_Void__Void(...)" calls. Each test starts with an empty call record
 * and a fresh ElevationMarsActivity, and gets the fragment from MainActivity.
 */
package com.dalravia.elevationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalravia.elevationlib.PlatformAPI.OpenHtmlData;
import com.dalravia.elevationlib.PlatformAPI.OpenShareViewData;
import com.dalravia.elevationlib.PlatformAPI.SendEmailData;
import com.dalravia.elevationmars.ElevationMarsActivity;
import com.dalravia.standin.NativeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/** What native code asks of the running app's screen, through its PlatformAPI. */
@RunWith(RobolectricTestRunner.class)
public class ElevViewFragmentTest
{
	private ActivityController<ElevationMarsActivity> controller;
	private ElevViewFragment fragment;

	@Before
	public void startApp()
	{
		NativeStandIn.calls.clear();
		controller = Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		fragment = MainActivity.getElevViewFragment();
	}

	/** A shared pointer as native code makes it: the pointee and its shared-pointer handle. */
	static StdSharedPtr nativeSharedPtr(long lpPointer, long lppStdSharedPointerVoid) throws Exception
	{
		// StdSharedPtr's (long, long) constructor is not public, so it is reached by reflection,
		// as native code would reach it.
		Constructor<StdSharedPtr> constructor = StdSharedPtr.class.getDeclaredConstructor(long.class, long.class);
		constructor.setAccessible(true);
		return constructor.newInstance(lpPointer, lppStdSharedPointerVoid);
	}

	/** A native function to call back. */
	static StdSharedPtr nativeCallback(long lpFunction) throws Exception
	{
		// Each callback gets a fresh handle as its shared-pointer part; lpFunction is what later
		// shows up in the recorded calls.
		return nativeSharedPtr(lpFunction, NativeStandIn.newHandle());
	}

	static int callbackRuns(long lpFunction)
	{
		// Counts the recorded calls whose first argument is lpFunction; 0 means the callback has
		// not run yet.
		return NativeStandIn.callsStartingWith("PlatformAPI.callStdFunction_Void__Void(" + lpFunction + ")").size();
	}

	static void idle()
	{
		// Runs the tasks that are posted to the main looper, so that work sent to the GUI thread
		// takes effect before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment's own view: the 3D view, and above it the HTML view when one is open. */
	private ViewGroup screen()
	{
		// Unwraps one level of the fragment's view to reach the FrameLayout that onCreateView
		// returned.
		return (ViewGroup)((ViewGroup)fragment.getView()).getChildAt(0);
	}

	/**
	 * Fixed values: max 3x3 inches, 0.25 inch margin and title, 0.05 inch border. The check for
	 * exactly two children needs the 3D view to have been created.
	 */
	private ViewGroup openHtmlView(String strAddress, boolean bIsFile, float fAspectRatioWH, float fMinWidthInches, long lpCallback) throws Exception
	{
		OpenHtmlData data = new OpenHtmlData();
		data.m_strAddress = strAddress;
		data.m_bIsFile = bIsFile;
		data.m_strTitle = "Help";
		data.m_fMaxWidthInches = 3;
		data.m_fMaxHeightInches = 3;
		data.m_fAspectRatioWH = fAspectRatioWH;
		data.m_fMinWidthInches = fMinWidthInches;
		data.m_fMarginInches = 0.25f;
		data.m_fTitleHeightInches = 0.25f;
		data.m_fBorderWidthInches = 0.05f;
		data.m_nTitleTextColor = Color.WHITE;
		data.m_nBorderColor = Color.BLUE;
		data.m_nLoadingColor = Color.GRAY;
		data.m_pCallback_Void__Void = nativeCallback(lpCallback);
		fragment.platformAPI.openHtmlView(data);
		idle();
		assertEquals(2, screen().getChildCount());
		return (ViewGroup)screen().getChildAt(1);
	}

	@Test
	public void htmlViewShowsTitleAndPageAtItsSize() throws Exception
	{
		// The default screen: 320x470 pixels at 160 dpi, 2 inches wide
		ViewGroup popup = openHtmlView("/data/help/index.html", true, 1, 0.5f, 101);
		// Traced: 320/160 = 2 inches, less 0.5 gives 1.5; 470/160 = 2.9375, less 0.5 gives 2.4375;
		// with ratio 1 the height shrinks to 1.5, and 1.5 x 160 = 240.
		assertEquals(240, popup.getLayoutParams().width);	// the width less two 0.25 inch margins
		assertEquals(240, popup.getLayoutParams().height);	// square
		// 0.05 inch at 160 dpi is 8 pixels.
		assertEquals(8, popup.getPaddingTop());	// the border
		TextLabel title = (TextLabel)popup.getChildAt(0);
		assertEquals("Help", title.mString);
		assertEquals(Color.WHITE, title.mTextPaint.getColor());
		assertEquals(0, title.mfFontHeightPixels, 0);
		// 0.25 inch at 160 dpi is 40 pixels.
		assertEquals(40, title.getLayoutParams().height);
		WebView webView = (WebView)((ViewGroup)popup.getChildAt(1)).getChildAt(0);
		assertEquals("file:///data/help/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, webView.getVisibility());
		// Calls the client's onPageFinished as a finished load would, which makes the WebView
		// visible.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///data/help/index.html");
		assertEquals(View.VISIBLE, webView.getVisibility());

		// Opened again, tall and narrow: the height limits, the aspect ratio narrows the width to
		// 1.22 inches, and the min width widens it to 1.3. The first view is closed.
		popup = openHtmlView("https://example.org/", false, 0.5f, 1.3f, 102);
		// Opening the second view closed the first, so its callback ran exactly once.
		assertEquals(1, callbackRuns(101));
		// 2.4375 x 0.5 = 1.21875 < 1.5, so the width becomes 1.21875 and the height stays 2.4375
		// (390 px); the 1.3 min width gives 208 px and leaves the height as it is.
		assertEquals(208, popup.getLayoutParams().width);
		assertEquals(390, popup.getLayoutParams().height);
		webView = (WebView)((ViewGroup)popup.getChildAt(1)).getChildAt(0);
		assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backClosesTheHtmlViewOnceThenTheActivity() throws Exception
	{
		openHtmlView("https://example.org/", false, 1, 0, 103);
		// The first Back is taken by the fragment; the second finds no view open, so the activity
		// finishes and the callback does not run again.
		controller.get().onBackPressed();
		assertEquals(1, screen().getChildCount());
		assertEquals(1, callbackRuns(103));
		assertFalse(controller.get().isFinishing());
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		assertEquals(1, callbackRuns(103));
	}

	@Test
	public void nativeCancelClosesTheHtmlView() throws Exception
	{
		openHtmlView("https://example.org/", false, 1, 0, 104);
		// The cancel is posted, so the view stays until the looper runs.
		fragment.platformAPI.cancelHtmlView();
		idle();
		assertEquals(1, screen().getChildCount());
		assertEquals(1, callbackRuns(104));
	}

	private Intent share(long lpCallback) throws Exception
	{
		OpenShareViewData data = new OpenShareViewData();
		data.m_strSubject = "Valles Marineris";
		data.m_strMessage = "A view of the canyon";
		data.m_strLocationName = "Valles Marineris, Mars";
		data.m_pCallback_Void__Void = nativeCallback(lpCallback);
		fragment.platformAPI.openShareView(data);
		idle();
		// The chooser is started for a result; its title is the location name and its wrapped
		// intent is the share.
		Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Valles Marineris, Mars", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("Valles Marineris", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A view of the canyon", intent.getStringExtra(Intent.EXTRA_TEXT));
		return chooser;
	}

	@Test
	public void shareOffersThePictureAndTheChoosersReturnRunsTheCallback() throws Exception
	{
		// As native code hands the picture on: packed ARGB pixels
		Method setShareImage = PlatformAPI.class.getDeclaredMethod("setShareImage", int.class, int.class, int[].class);
		setShareImage.setAccessible(true);
		setShareImage.invoke(fragment.platformAPI, 3, 2, new int[] { Color.RED, Color.RED, Color.RED, Color.RED, Color.RED, Color.RED });
		idle();
		Intent chooser = share(105);
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", intent.getType());
		Uri picture = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// Decoding the file at the stream URI's path proves the picture was written at its full
		// size.
		Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		// The callback waits for the chooser's result, which reaches the fragment's
		// onActivityResult and closes the share.
		assertEquals(0, callbackRuns(105));
		shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(1, callbackRuns(105));
	}

	@Test
	public void aShareWithNoPictureIsTextAndCancelRunsTheCallback() throws Exception
	{
		// No picture was set on this fresh fragment, so the intent stays text/plain.
		Intent intent = share(106).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", intent.getType());
		assertFalse(intent.hasExtra(Intent.EXTRA_STREAM));
		fragment.platformAPI.cancelShareView();
		idle();
		assertEquals(1, callbackRuns(106));
	}

	/** The activity that the app started when the main looper ran. */
	private Intent started()
	{
		// The starts are posted, so the looper has to run before the started activity can be read.
		idle();
		return shadowOf(controller.get()).getNextStartedActivity();
	}

	@Test
	public void mailReviewAndPublisherPagesAreStarted()
	{
		SendEmailData data = new SendEmailData();
		data.m_strAddress = "support@example.org";
		data.m_strSubject = "Elevation";
		data.m_strMessage = "Hello";
		fragment.platformAPI.doSendEmail(data);
		Intent intent = started();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:support@example.org", intent.getDataString());
		assertEquals("Elevation", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", intent.getStringExtra(Intent.EXTRA_TEXT));
		fragment.platformAPI.doReviewApp();
		intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The package is that of ElevationMarsActivity's app.
		assertEquals("market://details?id=com.dalravia.elevationmars", intent.getDataString());
		fragment.platformAPI.doViewDalraviaApps();
		intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:Dalravia", intent.getDataString());
	}
}
