/*
 * Checks the Java half of the native bridge against the recorded native calls, whose strings look
 * like "Class.method(args) = result". OsgView passes surface and touch events on with its own
 * native pointer first. OsgRefPtr and StdSharedPtr take and release native references in step.
 * PlatformAPI runs functions on the GUI thread and runs each callback at most once. Assets are
 * read from the app's assets.
 */
package com.dalravia.elevationlib;

import static com.dalravia.elevationlib.ElevViewFragmentTest.callbackRuns;
import static com.dalravia.elevationlib.ElevViewFragmentTest.idle;
import static com.dalravia.elevationlib.ElevViewFragmentTest.nativeCallback;
import static com.dalravia.elevationlib.ElevViewFragmentTest.nativeSharedPtr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.dalravia.elevationmars.ElevationMarsActivity;
import com.dalravia.standin.NativeStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Java side of the native objects: the 3D view, native references, the GUI thread and assets. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest
{
	private ElevationMarsActivity activity;
	private ElevViewFragment fragment;

	@Before
	public void startApp()
	{
		NativeStandIn.calls.clear();
		activity = Robolectric.buildActivity(ElevationMarsActivity.class).setup().get();
		fragment = MainActivity.getElevViewFragment();
	}

	/** The handle that the last call of strMethod returned. */
	private static long returned(String strMethod)
	{
		// Takes the latest matching call and parses the number after " = "; for example,
		// "OsgView.createCPPClass() = 5" gives 5.
		List<String> found = NativeStandIn.callsStartingWith(strMethod + "(");
		String strCall = found.get(found.size() - 1);
		return Long.parseLong(strCall.substring(strCall.lastIndexOf(" = ") + 3));
	}

	/** The calls on the native object lpObject since the app started. */
	private static List<String> callsOn(long lpObject)
	{
		List<String> found = new ArrayList<>();
		// Matches the object only as the first argument, either alone "(lp)" or followed by more
		// "(lp, ".
		for (String strCall : NativeStandIn.calls.toArray(new String[0]))
			if (strCall.contains("(" + lpObject + ")") || strCall.contains("(" + lpObject + ", "))
				found.add(strCall);
		return found;
	}

	private static MotionEvent twoPointers(int iAction)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; ++i)
		{
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids 7 and 9 at (10, 20) and (30, 40) give strTouches below.
			properties[i].id = 7 + 2 * i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		// Both pointers are in every event, so each handler gets both ids and all four
		// coordinates.
		return MotionEvent.obtain(0, 0, iAction, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void surfaceAndTouchesReachNative()
	{
		// The fragment's view, then the FrameLayout, then the OsgView as its first child.
		OsgView osgView = (OsgView)((ViewGroup)((ViewGroup)fragment.getView()).getChildAt(0)).getChildAt(0);
		long lpOsgView = returned("OsgView.createCPPClass");
		long lpWindow = returned("OsgView.newGraphicsWindowAndroid");
		// Returns a real Surface, so setSurface gets a surface on creation and null after
		// destruction.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder()
		{
			@Override
			public Surface getSurface()
			{
				return new Surface();
			}
		};
		osgView.surfaceCreated(holder);
		osgView.surfaceChanged(holder, 0, 640, 480);
		osgView.surfaceRedrawNeeded(holder);
		osgView.surfaceDestroyed(holder);
		// The pointer index 1 is put into the action's index bits, so handleTouchDown gets 1; the
		// plain POINTER_UP has index 0.
		osgView.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		osgView.onTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
		osgView.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP));
		osgView.onTouchEvent(twoPointers(MotionEvent.ACTION_CANCEL));
		String strTouches = "[7, 9], [10.0, 20.0, 30.0, 40.0])";
		assertEquals(Arrays.asList(
				"OsgView.setModelView(" + lpOsgView + ", " + returned("MainViewImpl.getCPPModelView") + ")",
				"OsgView.setSurface(" + lpOsgView + ", " + lpWindow + ", surface)",
				"OsgView.surfaceChanged(" + lpOsgView + ", 640, 480)",
				"OsgView.surfaceNeedsRedraw(" + lpOsgView + ")",
				"OsgView.setSurface(" + lpOsgView + ", " + lpWindow + ", null)",
				"OsgView.handleTouchDown(" + lpOsgView + ", 1, " + strTouches,
				"OsgView.handleTouchMove(" + lpOsgView + ", " + strTouches,
				"OsgView.handleTouchUp(" + lpOsgView + ", 0, " + strTouches,
				"OsgView.handleTouchCancel(" + lpOsgView + ", " + strTouches), callsOn(lpOsgView));

		// Makes native creation fail so that OsgView's constructor throws; it is reset in finally
		// so that later tests create views again.
		NativeStandIn.sbFailOsgViewCreation = true;
		try
		{
			assertThrows(InstantiationException.class, () -> new OsgView(activity));
		}
		finally
		{
			NativeStandIn.sbFailOsgViewCreation = false;
		}
	}

	@Test
	public void eachHolderTakesAndReleasesOneNativeReference() throws Throwable
	{
		long lpReferenced = NativeStandIn.newHandle();
		OsgRefPtr refPtr = new OsgRefPtr();
		refPtr.reset(lpReferenced);
		OsgRefPtr refPtrCopy = refPtr.clone();
		// reset takes one reference and clone another, giving 2; finalize and reset(0) each
		// release one, back to 0.
		assertEquals(2, (int)NativeStandIn.refCounts.get(lpReferenced));
		refPtrCopy.finalize();
		refPtr.reset(0);
		refPtr.finalize();
		assertEquals(0, (int)NativeStandIn.refCounts.get(lpReferenced));

		// The first reference is native's own, so all released leaves -1
		long lppShared = NativeStandIn.newHandle();
		StdSharedPtr sharedPtr = nativeSharedPtr(42, lppShared);
		StdSharedPtr sharedPtrCopy = sharedPtr.clone();
		StdSharedPtr sharedPtrOther = new StdSharedPtr();
		sharedPtrOther.reset(sharedPtrCopy);
		assertEquals(42, sharedPtrOther.get());
		// Traced: clone +1 = 1 and reset(copy) +1 = 2; after that, copy.finalize goes to 1,
		// reset(sharedPtr) releases and retakes and stays at 1, reset() goes to 0 and
		// sharedPtr.reset() to -1. The finalize after a reset releases nothing.
		assertEquals(2, (int)NativeStandIn.refCounts.get(lppShared));
		sharedPtrCopy.finalize();
		sharedPtrOther.reset(sharedPtr);
		sharedPtrOther.reset();
		sharedPtr.reset();
		sharedPtr.finalize();
		assertEquals(-1, (int)NativeStandIn.refCounts.get(lppShared));

		new OsgRefPtr().finalize();
		new StdSharedPtr().clone().finalize();
		// Empty holders never touch handle 0.
		assertNull(NativeStandIn.refCounts.get(0L));
	}

	@Test
	public void functionsRunOnTheGuiThreadAndCallbacksOnce() throws Exception
	{
		final Method executeFunctionOnGUIThread = PlatformAPI.class.getDeclaredMethod("executeFunctionOnGUIThread", StdSharedPtr.class);
		executeFunctionOnGUIThread.setAccessible(true);
		// Called on the main thread, the function runs at once.
		executeFunctionOnGUIThread.invoke(fragment.platformAPI, nativeCallback(201));
		assertEquals(1, callbackRuns(201));
		final StdSharedPtr function = nativeCallback(202);
		Thread thread = new Thread(() ->
		{
			try
			{
				executeFunctionOnGUIThread.invoke(fragment.platformAPI, function);
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		});
		thread.start();
		thread.join();
		// Called from another thread, it is posted and runs only when the looper does.
		assertEquals(0, callbackRuns(202));
		idle();
		assertEquals(1, callbackRuns(202));

		PlatformAPI.OpenHtmlData htmlData = new PlatformAPI.OpenHtmlData();
		htmlData.m_pCallback_Void__Void = nativeCallback(203);
		PlatformAPI.OpenShareViewData shareData = new PlatformAPI.OpenShareViewData();
		shareData.m_pCallback_Void__Void = nativeCallback(204);
		// Each data object's callback runs once, however often CallCallback is called.
		for (int i = 0; i < 2; ++i)
		{
			htmlData.CallCallback();
			shareData.CallCallback();
		}
		assertEquals(1, callbackRuns(203));
		assertEquals(1, callbackRuns(204));
	}

	@Test
	public void assetsAreReadFromTheApp()
	{
		// The asset is a 3x2 picture; a missing asset gives null.
		Bitmap bitmap = fragment.platformAPI.loadImageAssetAsBitmap("textures/red.png");
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		assertArrayEquals(new String[] { "red.png" }, fragment.platformAPI.getAssetFileNamesInDir("textures"));
		assertNull(fragment.platformAPI.loadImageAssetAsBitmap("textures/none.png"));
	}
}
