/*
 * Covers MainActivity's status bar setting, which holds for all activities and is applied at once
 * or at the next start, and its expansion-file handler. ExpansionActivity reads its handler from a
 * static field because Robolectric builds the activity with the no-argument constructor. After
 * each test the status bar is shown again, so the setting does not carry over into the next test.
 */
package com.dalravia.elevationlib;

import static com.dalravia.elevationlib.ElevViewFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Window;
import android.view.WindowManager;

import com.dalravia.elevationmars.ElevationMarsActivity;
import com.dalravia.standin.NativeStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The activity's status bar rule and its expansion-file hook. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** A build of MainActivity that hands in the expansion-file handler of a test. */
	public static class ExpansionActivity extends MainActivity
	{
		/**
		 * Must be set before each buildActivity call, because the constructor reads it.
		 */
		static IExpansionFileHandler sHandler;

		public ExpansionActivity()
		{
			super(false);
			setExpansionFileHandler(sHandler);
		}
	}

	/**
	 * startIfNecessary returns the given delegate, which may be null; GetExpansionFilePaths
	 * returns the paths in the order given.
	 */
	private static MainActivity.IExpansionFileHandler expansionFileHandler(final MainActivity.IMainActivityDelegate delegate, final String... astrPaths)
	{
		return new MainActivity.IExpansionFileHandler()
		{
			@Override
			public MainActivity.IMainActivityDelegate startIfNecessary()
			{
				return delegate;
			}

			@Override
			public String[] GetExpansionFilePaths()
			{
				return astrPaths;
			}
		};
	}

	private static boolean isFullScreen(Window window)
	{
		// A set FLAG_FULLSCREEN means that the status bar is hidden.
		return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@After
	public void showStatusBar()
	{
		MainActivity.ShowStatusBar(true);
	}

	@Test
	public void statusBarChoiceIsAppliedNowOrAtTheNextStart()
	{
		ActivityController<ElevationMarsActivity> controller = Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		Window window = controller.get().getWindow();
		// The activity is started, so hiding takes effect at once.
		MainActivity.ShowStatusBar(false);
		assertTrue(isFullScreen(window));
		// The request from native code is posted and takes effect only after idle().
		MainActivity.getElevViewFragment().platformAPI.setStatusBarVisibility(true);
		idle();
		assertFalse(isFullScreen(window));
		controller.pause().stop();
		// Once the activity is stopped the setting is only stored; the window changes at the next
		// start.
		MainActivity.ShowStatusBar(false);
		assertFalse(isFullScreen(window));
		controller.start();
		assertTrue(isFullScreen(window));
	}

	@Test
	public void anExpansionDelegateIsHostedInsteadOfTheLayout()
	{
		final List<String> events = new ArrayList<>();
		ExpansionActivity.sHandler = expansionFileHandler(new MainActivity.IMainActivityDelegate()
		{
			@Override
			public void onStart()
			{
				events.add("start");
			}

			@Override
			public void onStop()
			{
				events.add("stop");
			}
		}, "/obb/main.obb");
		ActivityController<ExpansionActivity> controller = Robolectric.buildActivity(ExpansionActivity.class).setup();
		// When a delegate is returned, the fragment container is never laid out, and the delegate
		// gets the activity's start and stop.
		assertNull(controller.get().findViewById(R.id.fragment_container));
		controller.pause().stop();
		assertEquals("[start, stop]", events.toString());
	}

	@Test
	public void theFirstExpansionPathReachesNative()
	{
		NativeStandIn.calls.clear();
		// A null delegate gives the normal layout, and the first path is handed to native code.
		ExpansionActivity.sHandler = expansionFileHandler(null, "/obb/main.obb", "/obb/patch.obb");
		Robolectric.buildActivity(ExpansionActivity.class).setup();
		ExpansionActivity.sHandler = expansionFileHandler(null, "", "/obb/patch.obb");
		Robolectric.buildActivity(ExpansionActivity.class).setup();
		// Each build makes one createCPPData call, in build order, so the second call carries the
		// empty first path.
		List<String> deviceData = NativeStandIn.callsStartingWith("PlatformAPI.createCPPData(");
		assertTrue(deviceData.get(0).contains(" mstrExpansionFile1=/obb/main.obb "));
		assertTrue(deviceData.get(1).contains(" mstrExpansionFile1= "));
	}
}
