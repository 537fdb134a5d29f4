/*
 * A SurfaceView that hands its surface lifecycle and touch input to a native view object. Loading
 * the class runs native static initialisation. Each constructor then creates the native object,
 * failing with InstantiationException if its address is 0, and registers the view as its own
 * holder callback. The graphics-window reference set through setGraphicsWindowAndroid is passed to
 * the native side together with the surface when the surface is created, and again with null when
 * it is destroyed, so it should be set before the surface appears.
 */
package com.dalravia.elevationlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

public class OsgView extends SurfaceView implements SurfaceHolder.Callback2 {

	ViewTreeObserver.OnPreDrawListener	mOnPreDrawListener;

	static {
		staticInitOSG();
	}
	
	public OsgView(Context context) throws InstantiationException {
		super(context);
		CommonConstruct();
	}

	public OsgView(Context context, AttributeSet attrs) throws InstantiationException {
		super(context, attrs);
		CommonConstruct();
	}

	public OsgView(Context context, AttributeSet attrs, int defStyle) throws InstantiationException {
		super(context, attrs, defStyle);
		CommonConstruct();
	}
	
	private void CommonConstruct() throws InstantiationException {

		mlpOsgViewAndroid = 0;
		// An empty OsgRefPtr lets surfaceCreated call get() safely even if no window was ever set;
		// get() then returns 0.
		mpGraphicsWindowAndroid = new OsgRefPtr();
		
		mlpOsgViewAndroid = createCPPClass();
		if (mlpOsgViewAndroid==0) {
			throw new InstantiationException("Could not initialize C++ version of class");
		}
		
		// Registered only after the native object exists, so the surface callbacks never forward a
		// 0 address.
		getHolder().addCallback(this);
	}

	public void setGraphicsWindowAndroid(OsgRefPtr pGraphicsWindowAndroid) {
		// Replaces the held wrapper; the previous one releases its native reference only in its
		// own finalize, not here.
		mpGraphicsWindowAndroid = pGraphicsWindowAndroid;
	}
	
	public void setModelView(long lpOsgModelView) {
		setModelView( mlpOsgViewAndroid, lpOsgModelView);
	}

	private native long createCPPClass() ;
	
	private long mlpOsgViewAndroid;	
	private OsgRefPtr mpGraphicsWindowAndroid;	

	public native static long newGraphicsWindowAndroid();
	
	private native void destroyCPPClass( long lpOsgView );
	  
	  @Override
	  public void finalize() throws Throwable
	  {
	    destroyCPPClass( mlpOsgViewAndroid );
	    super.finalize();
	  }

	private	native void animationTimerFired( long lpOsgView );

	static public void staticInitOSG()
	{
		staticInit();
	}
	
	static private native void staticInit() ;
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged( visibility );
	}
	  
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// The pixel format is not forwarded; the native side receives only the new width and
		// height.
		surfaceChanged( mlpOsgViewAndroid, w, h);
	}

	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setSurface(mlpOsgViewAndroid, mpGraphicsWindowAndroid.get(), holder.getSurface());
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Passing null in place of the surface tells the native side that the old surface must no
		// longer be drawn to.
		setSurface(mlpOsgViewAndroid, mpGraphicsWindowAndroid.get(), null);
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		surfaceNeedsRedraw(mlpOsgViewAndroid);
	}

	private native void surfaceChanged(long lpOsgView, int w, int h);
	private native boolean setSurface(long lpOsgView, long lpGraphicsWindowAndroid,Surface surface );		
	private native void surfaceNeedsRedraw(long lpOsgView);

	private native void setModelView(long lpOsgView, long lpOsgModelView);

	private native void handleTouchDown( long lpOsgView, int nActionIndex, int [] aTouchIds, float [] aTouchPointCoords );
	private native void handleTouchUp( long lpOsgView, int nActionIndex, int [] aTouchIds, float [] aTouchPointCoords );
	private native void handleTouchCancel( long lpOsgView, int [] aTouchIds, float [] aTouchPointCoords );
	private native void handleTouchMove( long lpOsgView, int [] aTouchIds, float [] aTouchPointCoords );
	
	
	private final void logEvent(MotionEvent ev) {
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		logEvent( event);
		
		// Packs all pointers into flat arrays. With two pointers, the coordinates become [x0, y0,
		// x1, y1] and the ids become [id0, id1]. Ids stay the same for a finger across events,
		// while array positions can change.
		int nTouches = event.getPointerCount();
	
		float [] aTouchPointCoords = new float [ nTouches * 2];
		int []   aTouchIds = new int [nTouches];
		
		for (int iT = 0; iT < nTouches; ++iT) {
			final MotionEvent.PointerCoords pointerCoords =
					new MotionEvent.PointerCoords();
			event.getPointerCoords(iT, pointerCoords);
			
			aTouchPointCoords[ iT*2] = pointerCoords.x;
			aTouchPointCoords[ iT*2+1] = pointerCoords.y;
			
			aTouchIds[iT] = event.getPointerId(iT);
		}
		
		if( nTouches > 0 ) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// The action index points into both arrays at the pointer that went down. For
					// ACTION_DOWN it is always 0.
					handleTouchDown( mlpOsgViewAndroid, event.getActionIndex(), aTouchIds, aTouchPointCoords);
					return true;
				case MotionEvent.ACTION_MOVE:
					handleTouchMove( mlpOsgViewAndroid,  aTouchIds, aTouchPointCoords);
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					handleTouchUp( mlpOsgViewAndroid, event.getActionIndex(), aTouchIds, aTouchPointCoords );
					return true;
				case MotionEvent.ACTION_CANCEL:
					handleTouchCancel( mlpOsgViewAndroid, aTouchIds, aTouchPointCoords );
					return true;
			}
		}
		// Actions not listed above, such as hover events, fall through to the default SurfaceView
		// handling, and so do events with no pointers.
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode,  event);
	
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode,  event);
	}

}
