package com.dalravia.elevationlib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hosts either a delegate from the expansion-file handler or the default layout with an
 * ElevViewFragment. The static members let code without an instance reach whichever activity is
 * between onStart and onStop.
 */
public class MainActivity extends FragmentActivity {
	
	/**
	 * Set in onStart and cleared in onStop, so it is null while no instance is started. Every
	 * static accessor checks it before use.
	 */
	static private MainActivity sCurrentActivity = null;

	/**
	 * Static so it outlives instances: a choice made while no activity is started is applied by
	 * the next onStart.
	 */
	private static boolean sbShowStatusBar = true;
    private static boolean sbGoogleStore = false;
    
    public interface IExpansionFileHandler {
    	IMainActivityDelegate startIfNecessary();
    	String [] GetExpansionFilePaths();
    }
    
    protected void setExpansionFileHandler( IExpansionFileHandler expansionFileHandler )
    {
        mExpansionFileHandler = expansionFileHandler;
    }
    
    public interface ILicenseHandler
    {
    	void CheckLicense();
    	int getLicenseStatus();	
    }

    protected void setLicenseHandler( ILicenseHandler licenseHandler )
    {
        mLicenseHandler = licenseHandler;
    }
    
    private IExpansionFileHandler mExpansionFileHandler;
    private ILicenseHandler mLicenseHandler;
    
    
    /**
     * Writes a static, so the most recently constructed instance decides what isGoogleStore
     * returns for all callers.
     */
    protected MainActivity(boolean bGoogleStore ) {
        sbGoogleStore = bGoogleStore;
    }
    
    public static boolean isGoogleStore()
	{
	    return sbGoogleStore;
	}
	
	private static final String	LogTag = "MainActivity";
	
	// logging is switched off
	private static void Log(String s)
	{
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        Log("Creating MainActivity");

        // With no expansion handler, or one that returns null, the default layout is shown instead
        // of a delegate.
        IMainActivityDelegate delegate = null;
        if( mExpansionFileHandler !=  null )
        {
            delegate = mExpansionFileHandler.startIfNecessary();
        }
        
        // Main screen for the app
        if (delegate != null)
        	setDelegate(delegate);
        else
        	setContentView(R.layout.activity_main);
    }
    
    @Override
    protected void onDestroy()
    {
		super.onDestroy();
    }
    
    private IMainActivityDelegate mDelegate;
    public void setDelegate(IMainActivityDelegate delegate)
	{
		mDelegate = delegate;
	}

    @SuppressLint("NewApi")
    public void restartMainActivity()
    {
    	Log("Restarting MainActivity");

    	// In API 11 and above, use the recreate() method to restart
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	{
    		recreate();
    	}
    	else
    	{
	    	// Launch a new version of the activity
	    	Intent intent = getIntent();
	    	finish();
			startActivity(intent);
    	}
    }

	@Override
	protected void onStart()
	{
		super.onStart();
		Log("Starting MainActivity: " + (mDelegate==null));
		sCurrentActivity = this;

		// Runs after sCurrentActivity is set, because ShowStatusBar only touches a window when an
		// activity is current.
		ShowStatusBar(sbShowStatusBar);		// apply the user's status bar preference
		
		// If we've been given a delegate, tell it that it's been started.
		// Otherwise, we can assume nobody is handling the main fragment
		// and start it ourself, if we have one.
		if (mDelegate != null)
		{
			mDelegate.onStart();
		}
		else
		{
			View vContainer = findViewById(R.id.fragment_container);
			if (vContainer != null)
			{
		        FragmentManager fragMgr = getSupportFragmentManager();
		        Fragment oldFrag = fragMgr.findFragmentById(R.id.fragment_container);
		        // After recreation the old fragment is restored into the container, so a new one
		        // is added only when it is empty. Otherwise two would stack.
		        if (oldFrag == null)
		        {
		        	ElevViewFragment elevViewFrag = new ElevViewFragment();
		            
		    		// remember the intent data, if any, in case it's for this fragment
		    		elevViewFrag.setArguments(getIntent().getExtras());

		            // Need FragmentTransaction to swap fragments
		            FragmentTransaction fragTransact = fragMgr.beginTransaction();
		            fragTransact.add(R.id.fragment_container, elevViewFrag).commit();
		        }
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		Log("Stopping MainActivity: " + (mDelegate==null));		
		if (mDelegate != null)
			mDelegate.onStop();
		
		// Cleared before super.onStop, so static callers stop reaching this instance once it is
		// stopping.
		sCurrentActivity = null;
		super.onStop();
	}

	public static void ShowStatusBar(boolean bShowStatus)
	{
		sbShowStatusBar = bShowStatus;
		
		// If we have a current activity, change the status bar immediately.
		// Otherwise, the request will be remembered and used on the next Activity instance.
		if (sCurrentActivity != null)
		{
			Window window = sCurrentActivity.getWindow();
			if (sbShowStatusBar)
			{
				// show the status bar
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				// hide the status bar
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}
	
	/**
	 * Returns null when no activity is started or the container holds no fragment. The cast throws
	 * if a different fragment type sits in the container.
	 */
	public static ElevViewFragment getElevViewFragment()
	{
		ElevViewFragment frag = null;
		if (sCurrentActivity != null)
		{
        	FragmentManager fragMgr = sCurrentActivity.getSupportFragmentManager();
        	frag = (ElevViewFragment)fragMgr.findFragmentById(R.id.fragment_container);		        	
		}
		return frag;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

    /**
     * Returns 0 when no activity is started. Each call that gets 0 from the handler calls
     * CheckLicense again.
     */
    public static int getLicenseStatus()
    {
    	int iStatus = 0;
    	if( sCurrentActivity != null )
    	{
    		// Without a handler, Google Store builds throw and other builds report 0.
    		if( sCurrentActivity.mLicenseHandler == null )
    		{
    			if( sbGoogleStore ) {
                    String strError = "Need a license handler";
                    android.util.Log.d(LogTag, strError);
                    throw new  RuntimeException( strError );
                }
    		}
    		else
    		{
    			iStatus = sCurrentActivity.mLicenseHandler.getLicenseStatus();
    			if (iStatus == 0)
    			{
    				sCurrentActivity.mLicenseHandler.CheckLicense();
    			}
    		}
    	}
    	return iStatus;
    }

    /**
     * Does nothing when no fragment is reachable, for example while the activity is stopped.
     */
    public static void LicenseCheckComplete()
    {
        ElevViewFragment frag = getElevViewFragment();
        if (frag != null)
        {
        	frag.updateLicenseState();
        }
    }

	
    @Override
    public boolean onCreateOptionsMenu( Menu menu)
    {
        return super.onCreateOptionsMenu(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns an empty array rather than null when there is no handler, so callers can iterate
     * directly.
     */
    protected String[] getExpansionFilePathNames() {
        if (mExpansionFileHandler == null)
            return new String[]{};
        else
            return mExpansionFileHandler.GetExpansionFilePaths();
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back goes to the fragment first. Default handling runs only if the fragment returns
    	// false or there is no fragment.
    	boolean bHandled = false;
    	ElevViewFragment frag = getElevViewFragment();
    	if (frag != null)
    	{
    		if (frag.onBackPressed())
    		{
    	    	bHandled = true;    			
    		}
    	}
    	
    	// only do our generic handling if the fragment's handler didn't handle it
    	if (!bHandled)
    	{
    		super.onBackPressed();
    	}
    }
    
    
    /**
     * A class can implement this interface if it wants to be the delegate
     * for MainActivity.  MainActivity will call the class' onStart and
     * onStop methods in the event Activity onStart and onStop are called
     * to give the class an opportunity to react to these events.
     *
     */
    public interface IMainActivityDelegate
    {
    	void onStart();
    	void onStop();
    }
}
