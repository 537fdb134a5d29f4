/*
 * Connects the Android activity to a native C++ object. The constructor collects screen, locale,
 * storage, expansion-file and device values into PlatformAPIData. It hands them with the
 * AssetManager to createCPPData and keeps the returned pointer for every later native call until
 * finalize destroys it. UI requests such as status-bar visibility, HTML and share views, email and
 * review are packed into Messages and posted to a Handler created in the constructor, whose
 * handleMessage forwards them to MainActivity's ElevViewFragment. Native code also calls back in
 * to run functions on that thread and to read bitmaps, directory listings and raw bytes from the
 * assets.
 */
package com.dalravia.elevationlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public class PlatformAPI
{
	// Fields
	private final long mlpPlatformAPI; // Pointer to the C++ class instance
	/**
	 * Set true in the constructor and read through needLicenseCheck().
	 */
	private boolean mbNeedLicenseCheck;
	/**
	 * Set false in the constructor and read through shouldExitAppOnStop().
	 */
	private boolean mbExitAppOnStop;
	/**
	 * Every send method posts through this handler, so it must exist before any of them runs; the
	 * constructor creates it as its last step.
	 */
	private Handler muiThreadHandler;
	/**
	 * Kept so the asset loaders below can open files after construction; the same manager is also
	 * passed to the native side.
	 */
	private final AssetManager mAssetManager;
	
	static private final String LogTag = "PlatformAPI";
	/**
	 * Values for stateChange, which forwards them unchanged to the native object.
	 */
	public static final int kStateStart = 0, kStateStop = 1, kStatePause = 2, kStateResume = 3;
	
	/** Device and environment values handed to the native side. */
	private static class PlatformAPIData
	{
		// Fields
		int miAndroidVersion;
		int miScreenPixelsX;
		int miScreenPixelsY;
		/**
		 * Zero when the system status_bar_height dimension is not found.
		 */
		int miStatusBarPixelsY;
		float mfScreenDPIX;
		float mfScreenDPIY;
		boolean mbMetricLocale;
		String mstrSettingsDir;
		/**
		 * Empty string when no expansion file path is available.
		 */
		String mstrExpansionFile1;
		String mstrDeviceId;
		boolean mbGooglePlay;
		// Constructor
		public PlatformAPIData()
		{
			// Done.
		}
	};
	
	/**
	 * Invokes the native function whose address comes from StdSharedPtr.get(); used for queued and
	 * direct GUI-thread calls and for the view-data callbacks.
	 */
	public static native void callStdFunction_Void__Void(long lpFunction);

	// ******** GUI Thread Message Handler ********
	/** Handles messages posted to the GUI thread. */
	static class HandlerForUIThread extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// IDs not listed here fall through and are ignored.
			switch(msg.what)
			{
			case kSetStatusMessageId:
				// arg1 carries the 1/0 encoding produced by setStatusBarVisibility.
				MainActivity.ShowStatusBar(msg.arg1 != 0);
				break;
			case kExecuteFunctionOnGUIThread:
				// The message holds the StdSharedPtr itself, not just its address, so the native
				// function stays referenced while the message waits in the queue; a null object is
				// skipped.
				StdSharedPtr p = (StdSharedPtr)msg.obj;
				if(p != null)
					callStdFunction_Void__Void(p.get());
				break;
			case kOpenHtmlViewMessageId:
			{
				OpenHtmlData openHtmlData = (OpenHtmlData)msg.obj;
				// Each view message is dropped silently when MainActivity has no fragment to
				// receive it.
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.openHtmlView(openHtmlData);
			}
			break;
			case kCancelHtmlViewMessageId:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.closeHtmlView();
			}
			break;
			case kOpenShareViewMessageId:
			{
				OpenShareViewData openShareData = (OpenShareViewData)msg.obj;
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.openShareView(openShareData);
			}
			break;
			case kCancelShareViewMessageId:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.closeShareView();
			}
			break;
			case kSetShareImageMessageId:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
				{
					// The bitmap was already built by setShareImage on the sending thread, so only
					// the hand-off happens here.
					Bitmap bitmap = (Bitmap)msg.obj;
					elevViewFragment.setShareImage(bitmap);
				}
			}
			break;
			case kSendEmailMessageId:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				SendEmailData sendEmailData = (SendEmailData)msg.obj;
				// Unlike the other cases, the payload is also checked for null.
				if(elevViewFragment != null && sendEmailData != null)
					elevViewFragment.sendEmail(sendEmailData);
			}
			break;
			case kReviewAppMessageId:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.reviewApp();
			}
			break;
			case kViewDalraviaApps:
			{
				ElevViewFragment elevViewFragment = MainActivity.getElevViewFragment();
				if(elevViewFragment != null)
					elevViewFragment.viewDalraviaApps();
			}
			break;
			}
		}
	};

	// ******** Callback Classes ********

	public static class OpenHtmlData
	{
		String m_strAddress, m_strTitle;
		float m_fMaxWidthInches, m_fMaxHeightInches, m_fAspectRatioWH, m_fMinWidthInches, m_fMarginInches;
		float m_fTitleHeightInches, m_fBorderWidthInches;
		int m_nTitleTextColor, m_nBorderColor, m_nLoadingColor;
		boolean m_bIsFile;
		/**
		 * Run at most once by CallCallback, either explicitly or from finalize when the object is
		 * collected; it must be non-null before either call.
		 */
		StdSharedPtr m_pCallback_Void__Void;

		/** Runs the native callback, if still pending, when the object is collected. */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			CallCallback();
		}

		void CallCallback()
		{
			// isNull tests the raw address and reset clears it, so a second call, for example from
			// finalize after an explicit call, does nothing.
			if(!m_pCallback_Void__Void.isNull())
			{
				callStdFunction_Void__Void(m_pCallback_Void__Void.get());
				m_pCallback_Void__Void.reset();
			}
		}
	};

	/**
	 * Same once-only callback pattern as OpenHtmlData, for share-view requests.
	 */
	public static class OpenShareViewData
	{
		String m_strSubject, m_strMessage, m_strLocationName;
		StdSharedPtr m_pCallback_Void__Void;

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			CallCallback();
		}

		void CallCallback()
		{
			if(!m_pCallback_Void__Void.isNull())
			{
				callStdFunction_Void__Void(m_pCallback_Void__Void.get());
				m_pCallback_Void__Void.reset();
			}
		}
	};

	/**
	 * Plain payload for doSendEmail; the handler drops the message if this object is null.
	 */
	public static class SendEmailData
	{
		String m_strAddress, m_strSubject, m_strMessage;
	}

	// ******** Constructor ********
	
	public PlatformAPI(Activity oActivity)
	{
		// Every new instance starts with the license flag set and the exit-on-stop flag cleared.
		mbNeedLicenseCheck = true;
		mbExitAppOnStop = false;
		final PlatformAPIData pad = new PlatformAPIData();
		pad.miAndroidVersion = Build.VERSION.SDK_INT;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = oActivity.getWindowManager();
		// Metrics of the default display, read once at construction.
		wm.getDefaultDisplay().getMetrics(metrics);
		pad.miScreenPixelsX = metrics.widthPixels;
		pad.miScreenPixelsY = metrics.heightPixels;
		pad.mfScreenDPIX = metrics.xdpi;
		pad.mfScreenDPIY = metrics.ydpi;
		// Status bar height in pixels, taken from the system dimension resource.
		int sbResourceId = oActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource does not exist, so the height falls back to
		// zero.
		if(sbResourceId > 0)
			pad.miStatusBarPixelsY = oActivity.getResources().getDimensionPixelSize(sbResourceId);
		else
			pad.miStatusBarPixelsY = 0;
		Locale locale = Locale.getDefault();
		// Only the USA country locale is treated as non-metric.
		if(locale.getISO3Country().equals("USA"))
			pad.mbMetricLocale = false;
		else
			pad.mbMetricLocale = true;
		Context oApplicationContext = oActivity.getApplicationContext();
		pad.mstrSettingsDir = oApplicationContext.getFilesDir().getPath();
		pad.mbGooglePlay = false;
		MainActivity oMainActivity = (MainActivity)oActivity;
		if(oMainActivity != null)
		{
			String[] astrExpansionFilePathNames = oMainActivity.getExpansionFilePathNames();
			// Only the first entry is used. Example: an empty array or {""} both give "", while
			// {"/x/main.obb"} gives that path.
			pad.mstrExpansionFile1 = astrExpansionFilePathNames.length <= 0 || astrExpansionFilePathNames[0].length() <= 0 ? "" : astrExpansionFilePathNames[0];
			// The store flag stays false unless MainActivity.isGoogleStore() returns true.
			if(MainActivity.isGoogleStore())
				pad.mbGooglePlay = true;
		}
		// ANDROID_ID from the secure settings is passed as the device id.
		pad.mstrDeviceId = Settings.Secure.getString(oActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		mAssetManager = oApplicationContext.getAssets();
		// A zero pointer means the native side failed to create its object; construction still
		// completes and zero is passed to every later native call.
		mlpPlatformAPI = createCPPData(pad, mAssetManager); // Store pointer here in Java memory.
		if(mlpPlatformAPI == 0)
			Log.e(LogTag, "PlatformAPI initialization failed.");
		
		// Create Handler for the GUI Thread here
		CreateHandler();
	}

	public boolean needLicenseCheck() { return mbNeedLicenseCheck; }
	public boolean shouldExitAppOnStop() { return mbExitAppOnStop; }

	public void screenPropertiesChanged()
	{
	}

	private void CreateHandler()
	{
		// Handler() binds to the Looper of the thread running the constructor, so PlatformAPI must
		// be constructed on the GUI thread for the handler to run there.
		muiThreadHandler = new HandlerForUIThread();
	}
	
	@Override
	public void finalize() throws Throwable
	{
		// Native data is destroyed before the superclass finalizer; the stored pointer must not be
		// used afterwards.
		destroyCPPData(mlpPlatformAPI); // Dispose C++ InstanceData
		super.finalize();
	}
	
	public long getPlatformAPICPP()
	{
		// Lets other code pass the native object to its own native calls; zero if creation failed.
		return mlpPlatformAPI;
	}
	
	// ******** GUI Thread Communication ********

	// Message IDs
	private static final int kSetStatusMessageId = 1;
	/**
	 * Each ID must match a case in HandlerForUIThread.handleMessage; an ID without a case is
	 * posted but ignored.
	 */
	private static final int kExecuteFunctionOnGUIThread = 2;
	private static final int kOpenHtmlViewMessageId = 3, kCancelHtmlViewMessageId = 4;
	private static final int kOpenShareViewMessageId = 5, kCancelShareViewMessageId = 6, kSetShareImageMessageId = 7;
	private static final int kSendEmailMessageId = 8;
	private static final int kReviewAppMessageId = 9;
	private static final int kViewDalraviaApps = 10;

	// Send Messages
	private void sendMainThreadMessage(int nMessageId)
	{
		// obtainMessage takes a pooled Message already targeted at this handler; the three
		// overloads differ only in whether arg1 or obj carries the payload.
		Message msg = muiThreadHandler.obtainMessage();
		msg.what = nMessageId;
		muiThreadHandler.sendMessage(msg);
	}
	private void sendMainThreadMessage(int nMessageId, int nData)
	{
		Message msg = muiThreadHandler.obtainMessage();
		msg.what = nMessageId;
		msg.arg1 = nData;
		muiThreadHandler.sendMessage(msg);
	}
	private void sendMainThreadMessage(int nMessageId, Object oData)
	{
		Message msg = muiThreadHandler.obtainMessage();
		msg.what = nMessageId;
		msg.obj = oData;
		muiThreadHandler.sendMessage(msg);
	}

	// Send Message Handlers
	public void setStatusBarVisibility(boolean bVisible)
	{
		// Encoded as 1 or 0 because only an int field carries it.
		sendMainThreadMessage(kSetStatusMessageId, bVisible ? 1 : 0);
	}

	public void openHtmlView(OpenHtmlData openHtmlData)
	{
		// The same object reaches the GUI thread later, so fields changed after this call are seen
		// there.
		sendMainThreadMessage(kOpenHtmlViewMessageId, openHtmlData);
	}
	public void cancelHtmlView()
	{
		sendMainThreadMessage(kCancelHtmlViewMessageId);
	}
	public void openShareView(OpenShareViewData shareViewData)
	{
		sendMainThreadMessage(kOpenShareViewMessageId, shareViewData);
	}
	public void cancelShareView()
	{
		sendMainThreadMessage(kCancelShareViewMessageId);
	}
	public void doSendEmail(SendEmailData sendEmailData)
	{
		sendMainThreadMessage(kSendEmailMessageId, sendEmailData);
	}
	public void doReviewApp()
	{
		sendMainThreadMessage(kReviewAppMessageId);
	}
	public void doViewDalraviaApps()
	{
		sendMainThreadMessage(kViewDalraviaApps);
	}

	@SuppressWarnings("unused")
	private void setShareImage(int nWidth, int nHeight, int[] arrData)
	{
		// arrData holds one ARGB colour per pixel, row by row, and needs at least nWidth*nHeight
		// entries; e.g. 4x3 needs 12 ints.
		Bitmap bitmap = Bitmap.createBitmap(arrData, nWidth, nHeight, Bitmap.Config.ARGB_8888);
		Message msg = muiThreadHandler.obtainMessage();
		msg.what = kSetShareImageMessageId;
		msg.obj = bitmap;
		muiThreadHandler.sendMessage(msg);
	}

	@SuppressWarnings("unused")		// Called from native code; runs directly when already on the GUI thread, otherwise posts it there.
	private void executeFunctionOnGUIThread(StdSharedPtr oFunction)
	{
		// On the handler's thread the function runs synchronously before this returns; from any
		// other thread it runs later, after messages already queued.
		if(muiThreadHandler.getLooper() == Looper.myLooper())
			callStdFunction_Void__Void(oFunction.get());
		else
		{
			Message msg = muiThreadHandler.obtainMessage();
			msg.what = kExecuteFunctionOnGUIThread;
			msg.obj = oFunction;
			muiThreadHandler.sendMessage(msg);
		}
	}

	// ******** AssetManager ********

	@SuppressWarnings("unused")		// Native needs access for loading resources
	public Bitmap loadImageAssetAsBitmap(String assetRelPath)
	{
		Bitmap bitmap = null;
		// try-with-resources closes the asset stream on success and failure alike.
		try (InputStream istr = mAssetManager.open(assetRelPath))
		{
			// decodeStream returns null when the data is not a decodable image.
			bitmap = BitmapFactory.decodeStream(istr);
		}
		catch (IOException e)
		{
			Log.e("TNI", "loadImageAssetAsBitmap: IOException: " + e.toString());
		}
		catch (OutOfMemoryError e)
		{
			Log.e("TNI", "loadImageAssetAsBitmap: Out of Memory: " + e.toString());
		}
		// Null when opening, decoding or allocation failed; each failure is logged.
		return bitmap;
	}
	
	@SuppressWarnings("unused")		// Native needs access for loading resources
	public String[] getAssetFileNamesInDir(String strAssetDirPath)
	{
		String[] astrFileNames = null;
		try {
			astrFileNames = mAssetManager.list(strAssetDirPath);
		} catch (IOException e) {
			// Do nothing; the return value remains null.
		}
		// Null if listing failed.
		return astrFileNames;
	}
	
	@SuppressWarnings("unused")		// Native needs access for loading resources
	public ByteBuffer loadRawAsset(String assetRelPath)
	{
		// The last 4 bytes of the returned buffer hold the number of data bytes read (big-endian).
		ByteBuffer oByteBuffer;
		try (InputStream istr = mAssetManager.open(assetRelPath))
		{
			oByteBuffer = null;
			// available() only seeds the first buffer size; reading continues to end of stream
			// whatever it reported.
			int iAvailable = istr.available();
			int iBytesRead = 0;
			boolean bDataRead = false;
			while (!bDataRead)
			{
				// Grow buffer
				int iBytesRemaining = Math.max(iAvailable + 4, Math.max(iBytesRead, 8192));
				int iBufferSize = iBytesRead + iBytesRemaining;
				ByteBuffer oNewByteBuffer = ByteBuffer.allocateDirect(iBufferSize);
				if (oByteBuffer != null)
					oNewByteBuffer.put(oByteBuffer.array()); // Copy old data to the new buffer
				oByteBuffer = oNewByteBuffer;

				// Read data from input stream and store
				while (iBytesRemaining > 0)
				{
					int iBytesJustRead = istr.read(oByteBuffer.array(), iBytesRead, iBytesRemaining);
					if (iBytesJustRead < 0)
					{   // The end of file detected
						// Fewer than 4 free bytes cannot hold the length trailer, so a buffer of
						// exactly iBytesRead + 4 bytes is made.
						if (iBytesRemaining < 4)
						{
							iBufferSize = iBytesRead + 4;
							oNewByteBuffer = ByteBuffer.allocateDirect(iBufferSize);
							oNewByteBuffer.put(oByteBuffer.array());
							oByteBuffer = oNewByteBuffer;
						}
						// The length goes in the last four bytes of the buffer, not right after
						// the data; e.g. 300 bytes read are stored as 0, 0, 1, 44, and the bytes
						// in between stay zero.
						oByteBuffer.put(iBufferSize - 4, (byte)(iBytesRead >> 24));
						oByteBuffer.put(iBufferSize - 3, (byte)(iBytesRead >> 16));
						oByteBuffer.put(iBufferSize - 2, (byte)(iBytesRead >> 8));
						oByteBuffer.put(iBufferSize - 1, (byte)(iBytesRead >> 0));
						iBytesRemaining = 0;
						bDataRead = true;
						// With iBytesRemaining at zero the inner loop ends, and bDataRead ends the
						// outer loop.
						continue;
					}
					iBytesRead += iBytesJustRead;
					iBytesRemaining -= iBytesJustRead;
				}
			}
			return oByteBuffer;
		}
		catch (IOException e)
		{
			// Null signals that the asset could not be opened or read.
			oByteBuffer = null;
		}
		return oByteBuffer;
	}

	// ******** EventLoop ********
	public void stateChange(int iStartStopPauseResume)
	{
		// iStartStopPauseResume is one of the kState constants.
		stateChange(mlpPlatformAPI, iStartStopPauseResume);
	}

	public void updateStatus(int iStatus)
	{
		// The status code is passed to the native object unchanged.
		updateStatus(mlpPlatformAPI, iStatus);
	}

	// ******** NativePortal ********

	private native long createCPPData(PlatformAPIData p, AssetManager assetManager); // Call C++ create CPP style object
	/**
	 * Called only from finalize.
	 */
	private native void destroyCPPData(long lpStatic);

	// ******** EventLoop ********
	private native void stateChange(long lpStatic, int iStartStopPauseResume);
	private native void updateStatus(long lpStatic, int iStatus);
}
