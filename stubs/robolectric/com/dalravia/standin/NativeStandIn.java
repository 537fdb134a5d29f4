/*
 * Stand-in for the native renderer (C++, OpenSceneGraph), which is not built here. Under
 * Robolectric each shadow below takes the place of one class's native methods (robolectric.properties
 * names them): creation returns a fresh non-zero handle, destroy releases it, and every call is
 * kept with what it was given, in order, so that a run can print it. Nothing is rendered.
 */
package com.dalravia.standin;

import android.content.res.AssetManager;
import android.view.Surface;

import com.dalravia.elevationlib.MainViewImpl;
import com.dalravia.elevationlib.OsgRefPtr;
import com.dalravia.elevationlib.OsgView;
import com.dalravia.elevationlib.PlatformAPI;
import com.dalravia.elevationlib.StdSharedPtr;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NativeStandIn
{
	/** Every native call in order, as "Class.method(arguments)", with " = result" where it returns a handle. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** References taken less released: by handle for OsgRefPtr, by shared object for StdSharedPtr. */
	public static final Map<Long, Integer> refCounts = new ConcurrentHashMap<>();
	/** The shared object that each live shared-pointer handle points at. */
	private static final Map<Long, Long> sharedObjects = new ConcurrentHashMap<>();
	/** While set, native creation of an OsgView fails (returns 0). */
	public static boolean sbFailOsgViewCreation = false;
	private static final AtomicLong sLastHandle = new AtomicLong();

	public static long newHandle()
	{
		return sLastHandle.incrementAndGet();
	}

	/** The calls kept so far whose text starts with strStart. */
	public static List<String> callsStartingWith(String strStart)
	{
		List<String> found = new ArrayList<>();
		synchronized (calls)
		{
			for (String strCall : calls)
				if (strCall.startsWith(strStart))
					found.add(strCall);
		}
		return found;
	}

	private static String format(String strMethod, Object... args)
	{
		StringBuilder sb = new StringBuilder(strMethod).append('(');
		for (int i = 0; i < args.length; ++i)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		return sb.append(')').toString();
	}

	private static void call(String strMethod, Object... args)
	{
		calls.add(format(strMethod, args));
	}

	/** Keeps a call that returns a handle, with the handle. */
	private static long returned(long lHandle, String strMethod, Object... args)
	{
		calls.add(format(strMethod, args) + " = " + lHandle);
		return lHandle;
	}

	private static long created(String strMethod, Object... args)
	{
		return returned(newHandle(), strMethod, args);
	}

	private static void ref(long lObject, int iChange)
	{
		refCounts.merge(lObject, iChange, Integer::sum);
	}

	@Implements(value = PlatformAPI.class, isInAndroidSdk = false)
	public static class ShadowPlatformAPI
	{
		@Implementation
		protected long createCPPData(@ClassName("com.dalravia.elevationlib.PlatformAPI$PlatformAPIData") Object data, AssetManager assetManager) throws IllegalAccessException
		{
			List<String> fields = new ArrayList<>();
			for (Field field : data.getClass().getDeclaredFields())
			{
				if (field.getName().startsWith("__robo"))
					continue;	// added by Robolectric's instrumentation
				field.setAccessible(true);
				fields.add(field.getName() + "=" + field.get(data));
			}
			return created("PlatformAPI.createCPPData", String.join(" ", fields));
		}

		@Implementation
		protected void destroyCPPData(long lpStatic)
		{
			call("PlatformAPI.destroyCPPData", lpStatic);
		}

		@Implementation
		protected void stateChange(long lpStatic, int iStartStopPauseResume)
		{
			call("PlatformAPI.stateChange", lpStatic, iStartStopPauseResume);
		}

		@Implementation
		protected void updateStatus(long lpStatic, int iStatus)
		{
			call("PlatformAPI.updateStatus", lpStatic, iStatus);
		}

		@Implementation
		protected static void callStdFunction_Void__Void(long lpFunction)
		{
			call("PlatformAPI.callStdFunction_Void__Void", lpFunction);
		}
	}

	@Implements(value = MainViewImpl.class, isInAndroidSdk = false)
	public static class ShadowMainViewImpl
	{
		/** The model view that this main view owns, made when first asked for. */
		private long mlpModelView = 0;

		@Implementation
		protected long createCPPClass()
		{
			return created("MainViewImpl.createCPPClass");
		}

		@Implementation
		protected void destroyCPPClass(long lpMainView)
		{
			call("MainViewImpl.destroyCPPClass", lpMainView);
		}

		@Implementation
		protected void contextChanged(long lpMainView)
		{
			call("MainViewImpl.contextChanged", lpMainView);
		}

		@Implementation
		protected boolean initMainViewImpl(long lpMainView, long lpPlatformAPI)
		{
			call("MainViewImpl.initMainViewImpl", lpMainView, lpPlatformAPI);
			return lpMainView != 0 && lpPlatformAPI != 0;
		}

		@Implementation
		protected void saveCurrentStateCPP(long lpMainView)
		{
			call("MainViewImpl.saveCurrentStateCPP", lpMainView);
		}

		@Implementation
		protected long getCPPModelView(long lpMainView)
		{
			if (mlpModelView == 0)
				mlpModelView = newHandle();
			return returned(mlpModelView, "MainViewImpl.getCPPModelView", lpMainView);
		}

		@Implementation
		protected void updateForNewScreenProperties(long lpMainView)
		{
			call("MainViewImpl.updateForNewScreenProperties", lpMainView);
		}
	}

	@Implements(value = OsgView.class, isInAndroidSdk = false)
	public static class ShadowOsgView extends ShadowSurfaceView
	{
		@Implementation
		protected static void staticInit()
		{
			call("OsgView.staticInit");
		}

		@Implementation
		protected static long newGraphicsWindowAndroid()
		{
			return created("OsgView.newGraphicsWindowAndroid");
		}

		@Implementation
		protected long createCPPClass()
		{
			if (sbFailOsgViewCreation)
			{
				return returned(0, "OsgView.createCPPClass");
			}
			return created("OsgView.createCPPClass");
		}

		@Implementation
		protected void destroyCPPClass(long lpOsgView)
		{
			call("OsgView.destroyCPPClass", lpOsgView);
		}

		@Implementation
		protected void animationTimerFired(long lpOsgView)
		{
			call("OsgView.animationTimerFired", lpOsgView);
		}

		@Implementation
		protected void surfaceChanged(long lpOsgView, int w, int h)
		{
			call("OsgView.surfaceChanged", lpOsgView, w, h);
		}

		@Implementation
		protected boolean setSurface(long lpOsgView, long lpGraphicsWindowAndroid, Surface surface)
		{
			call("OsgView.setSurface", lpOsgView, lpGraphicsWindowAndroid, surface == null ? "null" : "surface");
			return lpOsgView != 0;
		}

		@Implementation
		protected void surfaceNeedsRedraw(long lpOsgView)
		{
			call("OsgView.surfaceNeedsRedraw", lpOsgView);
		}

		@Implementation
		protected void setModelView(long lpOsgView, long lpOsgModelView)
		{
			call("OsgView.setModelView", lpOsgView, lpOsgModelView);
		}

		@Implementation
		protected void handleTouchDown(long lpOsgView, int nActionIndex, int[] aTouchIds, float[] aTouchPointCoords)
		{
			call("OsgView.handleTouchDown", lpOsgView, nActionIndex, Arrays.toString(aTouchIds), Arrays.toString(aTouchPointCoords));
		}

		@Implementation
		protected void handleTouchUp(long lpOsgView, int nActionIndex, int[] aTouchIds, float[] aTouchPointCoords)
		{
			call("OsgView.handleTouchUp", lpOsgView, nActionIndex, Arrays.toString(aTouchIds), Arrays.toString(aTouchPointCoords));
		}

		@Implementation
		protected void handleTouchCancel(long lpOsgView, int[] aTouchIds, float[] aTouchPointCoords)
		{
			call("OsgView.handleTouchCancel", lpOsgView, Arrays.toString(aTouchIds), Arrays.toString(aTouchPointCoords));
		}

		@Implementation
		protected void handleTouchMove(long lpOsgView, int[] aTouchIds, float[] aTouchPointCoords)
		{
			call("OsgView.handleTouchMove", lpOsgView, Arrays.toString(aTouchIds), Arrays.toString(aTouchPointCoords));
		}
	}

	@Implements(value = OsgRefPtr.class, isInAndroidSdk = false)
	public static class ShadowOsgRefPtr
	{
		@Implementation
		protected void Ref(long lpReferenced)
		{
			ref(lpReferenced, 1);
			call("OsgRefPtr.Ref", lpReferenced);
		}

		@Implementation
		protected void Unref(long lpReferenced)
		{
			// Only lowers the count kept here; nothing is freed at zero, unlike an OpenSceneGraph
			// unref, which deletes the object when its count reaches zero.
			ref(lpReferenced, -1);
			call("OsgRefPtr.Unref", lpReferenced);
		}
	}

	/** A shared-pointer handle made by native code, and not copied here, points at itself. */
	@Implements(value = StdSharedPtr.class, isInAndroidSdk = false)
	public static class ShadowStdSharedPtr
	{
		@Implementation
		protected long copySharedPtr(long lppDestination, long lppSource)
		{
			// Assigns into the destination when there is one, else copies into a new handle
			long lppCopy = lppDestination;
			if (lppCopy != 0)
				release(lppCopy);
			else
				lppCopy = newHandle();
			long lpObject = sharedObjects.getOrDefault(lppSource, lppSource);
			sharedObjects.put(lppCopy, lpObject);
			ref(lpObject, 1);
			return returned(lppCopy, "StdSharedPtr.copySharedPtr", lppDestination, lppSource);
		}

		@Implementation
		protected void deallocSharedPtr(long lppStdSharedPointerVoid)
		{
			// Lowers the shared object's count and forgets the handle, but never destroys the
			// object at zero, unlike std::shared_ptr, where the last owner going away deletes it.
			release(lppStdSharedPointerVoid);
			sharedObjects.remove(lppStdSharedPointerVoid);
			call("StdSharedPtr.deallocSharedPtr", lppStdSharedPointerVoid);
		}

		private static void release(long lppStdSharedPointerVoid)
		{
			ref(sharedObjects.getOrDefault(lppStdSharedPointerVoid, lppStdSharedPointerVoid), -1);
		}
	}
}
