package com.dalravia.elevationmars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.dalravia.elevationlib.ElevViewFragment;
import com.dalravia.elevationlib.MainActivity;
import com.dalravia.elevationlib.R;
import com.dalravia.standin.NativeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The app as it starts: the launcher, its screen fragment, and what reaches native. */
@RunWith(RobolectricTestRunner.class)
public class ElevationMarsActivityTest
{
	/** A store build that hands in no licence handler. */
	public static class NoLicenseHandlerActivity extends MainActivity
	{
		public NoLicenseHandlerActivity()
		{
			// Passes true and supplies no licence handler; storeBuildWithoutLicenseHandlerThrows
			// expects setup of this activity to throw for that reason.
			super(true);
		}
	}

	@Before
	public void clearNativeCalls()
	{
		// The call list is static and outlives a test, so without clearing it the exact counts
		// below (one save, one createCPPData) would include calls from earlier tests.
		NativeStandIn.calls.clear();
	}

	/** The last argument of each call of strMethod, in order. */
	static List<String> lastArguments(String strMethod)
	{
		// Takes the text between the call's last ", " and its last ')';
		// "PlatformAPI.stateChange(5, 3)" gives "3". With a single argument lastIndexOf(", ") is
		// -1 and the text starts at index 1, so use it only for calls with two or more arguments.
		List<String> found = new ArrayList<>();
		// The "(" is appended so that only this exact method matches, not another whose name
		// begins the same way.
		for (String strCall : NativeStandIn.callsStartingWith(strMethod + "("))
			found.add(strCall.substring(strCall.lastIndexOf(", ") + 2, strCall.lastIndexOf(')')));
		return found;
	}

	private static void assertOneScreenFragment(FragmentActivity activity)
	{
		ViewGroup container = activity.findViewById(R.id.fragment_container);
		// Exactly one child, so a restart that added a second fragment view instead of replacing
		// it fails here.
		assertEquals(1, container.getChildCount());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ElevViewFragment);
	}

	@Test
	public void launcherShowsOneScreenFragmentAlsoAfterRestart()
	{
		ActivityController<ElevationMarsActivity> controller = Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		assertOneScreenFragment(controller.get());
		controller.get().restartMainActivity();
		// Idling the main looper runs any work the restart posted there, so the second check sees
		// the screen after the restart.
		shadowOf(Looper.getMainLooper()).idle();
		assertOneScreenFragment(controller.get());
	}

	@Test
	public void deviceDataAndLifecycleStatesReachNative()
	{
		ActivityController<ElevationMarsActivity> controller = Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		String strData = NativeStandIn.callsStartingWith("PlatformAPI.createCPPData(").get(0);
		// 320 x 470 at 160 dpi match Robolectric's default device (w320dp, h470dp, mdpi).
		for (String strField : new String[] { "miScreenPixelsX=320", "miScreenPixelsY=470", "mfScreenDPIX=160.0", "miStatusBarPixelsY=24",
				"mbMetricLocale=false", "mstrSettingsDir=" + controller.get().getFilesDir().getPath(), "mstrExpansionFile1= ", "mbGooglePlay=true" })
			assertTrue(strData, strData.contains(strField));
		controller.pause().stop();
		// Checked as one list, so a missing, extra or reordered stateChange call since setup
		// fails.
		assertEquals("[0, 3, 2, 1]", lastArguments("PlatformAPI.stateChange").toString());
		assertEquals(1, NativeStandIn.callsStartingWith("MainViewImpl.saveCurrentStateCPP(").size());
	}

	@Test
	public void screenChangeReachesNative()
	{
		ActivityController<ElevationMarsActivity> controller = Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(1, NativeStandIn.callsStartingWith("MainViewImpl.updateForNewScreenProperties(").size());
		// Still one createCPPData: the screen change reaches native through
		// updateForNewScreenProperties without building the platform data again.
		assertEquals(1, NativeStandIn.callsStartingWith("PlatformAPI.createCPPData(").size());
	}

	@Test
	public void licenceIsCheckedAtStartAndTheRefusalReachesNative()
	{
		Robolectric.buildActivity(ElevationMarsActivity.class).setup();
		assertEquals("[0, " + LicenseHandler.kLicenseStatusNotLicensed + "]", lastArguments("PlatformAPI.updateStatus").toString());
	}

	@Test
	public void storeBuildWithoutLicenseHandlerThrows()
	{
		RuntimeException e = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(NoLicenseHandlerActivity.class).setup());
		// Matching the message ties the failure to the missing licence handler, not to some other
		// exception raised during setup.
		assertEquals("Need a license handler", e.getMessage());
	}
}
