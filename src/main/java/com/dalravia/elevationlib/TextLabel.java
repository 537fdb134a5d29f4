/*
 * A View that draws one line of text. It uses a fixed font height, or, when that height is 0,
 * scales the text plus relative margins to fit the view, measuring first at 128 px. Computed
 * bounds are cached and recomputed lazily by updateTextBounds once a setter or onLayout marks them
 * dirty. Gravity then places the margined box inside the view, and the getDrawn methods report the
 * resulting pixel positions that onDraw also uses.
 */
package com.dalravia.elevationlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

class TextLabel  extends View
{
	// Font height used for measuring when the label auto-fits its text.
	static final float kfMeasureSize = 128;
	
	// layout related
	int miFit;
	
	// text related
	TextPaint mTextPaint;
	/**
	 * mTextBounds is the text box relative to the baseline drawing origin, with font-metric top
	 * and bottom; mTextBoundsWithMargin is that box grown by the scaled margins.
	 */
	Rect mTextBounds, mTextBoundsWithMargin;
	String mString;
	/**
	 * Set by each setter that changes layout and by onLayout; cleared when updateTextBounds
	 * recomputes.
	 */
	boolean mbNeedsBoundsUpdated;
	/**
	 * mfFontHeightPixels of 0 selects auto-fit; mfFontHeightToUse holds the height actually
	 * computed for drawing.
	 */
	float mfFontHeightPixels, mfFontHeightToUse;
	/**
	 * Fraction of the free space placed before the box: 0 aligns left or top, 1 right or bottom,
	 * 0.5 centres.
	 */
	float mfGravityX, mfGravityY;
	/**
	 * Margins are multiples of the line height (font bottom minus top), so they scale with the
	 * font.
	 */
	float mfRelMarginLeft, mfRelMarginRight, mfRelMarginTop, mfRelMarginBottom;
	/**
	 * Set from onLayout; zero until the first layout.
	 */
	int miViewWidth, miViewHeight;

	public TextLabel(Context context, AttributeSet attrs) {
		super(context, attrs);
		CommonConstruct();
	}
	
	public TextLabel(Context context) {
		super(context);
		CommonConstruct();
	}
	
	private void CommonConstruct(){
		mTextPaint = new TextPaint();
		mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		mTextPaint.setTextSize(mfFontHeightPixels);
		mbNeedsBoundsUpdated = true; 
		mfGravityX = 0;
		mfGravityY = 0;
		miViewWidth = 0;
		miViewHeight = 0;
		mTextBounds = new Rect();
		mTextBoundsWithMargin = new Rect();
		mfFontHeightPixels = 0;
		mfRelMarginLeft = 0;
		mfRelMarginRight = 0;
		mfRelMarginTop = 0;
		mfRelMarginBottom = 0;
	}
	
	private void updateTextBounds(){
		if(mbNeedsBoundsUpdated){
			mbNeedsBoundsUpdated = false;
			
			// The result goes into the shared fields that onDraw and the getDrawn methods read.
			mfFontHeightToUse = calcTextBoundsForViewSize(miViewWidth, miViewHeight, mTextBounds, mTextBoundsWithMargin);
		}
	}
	
	/**
	 * Measures into a throwaway Rect but still changes mTextPaint's text size; onDraw sets the
	 * size again before drawing.
	 */
	public float calcAspectForViewSize(int iWidth, int iHeight){
		// don't pollute the main vars with this thought experiment
		Rect boundsUsed = new Rect();
		calcTextBoundsForViewSize(iWidth, iHeight, boundsUsed, null); // write into boundsUsed
		return (float)boundsUsed.width() / boundsUsed.height();
	}
	
	public float calcTextBoundsForViewSize(int iWidth, int iHeight, Rect boundsUsed, Rect boundsUsedWithMargin)
	{
		float fFontHeightToUse = mfFontHeightPixels == 0 ? kfMeasureSize : mfFontHeightPixels;
		mTextPaint.setTextSize(fFontHeightToUse);

		// see if we need autofit
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		float fTextSizeY = fontMetrics.bottom - fontMetrics.top;
		float fMarginScale = fTextSizeY;
		if(mfFontHeightPixels == 0)
		{
			// size in font height units
			fTextSizeY += (mfRelMarginTop + mfRelMarginBottom) * fMarginScale;
			float fTextSizeX = mTextPaint.measureText(mString, 0, mString.length());
			fTextSizeX += (mfRelMarginLeft + mfRelMarginRight) * fMarginScale;
			float fSizeRatio = 0;
			// Cross-multiplying compares aspects without dividing. Example: a 300x50 view and text
			// measuring 400x100 at 128 px: 50*400 = 20000 is not above 300*100 = 30000, so height
			// limits, the ratio is 0.5 and the font becomes 64 px.
			if(iHeight * fTextSizeX > iWidth * fTextSizeY)  // compare aspect ratios
				fSizeRatio = iWidth / fTextSizeX; // width extent
			else if(fTextSizeY != 0) 
				fSizeRatio = iHeight / fTextSizeY; // height extent
			fMarginScale *= fSizeRatio;
			fFontHeightToUse *= fSizeRatio;
			// compute actual bounds of text and then margin
			mTextPaint.setTextSize(fFontHeightToUse);
		}
		// use a temporary rect when the caller supplies none
		if(boundsUsed == null){
			boundsUsed = new Rect();
		}
		// set it
		mTextPaint.getTextBounds(mString, 0, mString.length(), boundsUsed);
		// use font metrics rather than text bounds for the y-extent
		Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
		// Font metrics fix the vertical extent, so strings with or without descenders or capitals
		// get the same height.
		boundsUsed.top = fontMetricsInt.top;
		boundsUsed.bottom = fontMetricsInt.bottom;
		// account for desired margin
		if(boundsUsedWithMargin != null){
			// fMarginScale was multiplied by the fit ratio above, so in auto-fit mode the margins
			// shrink or grow with the font.
			boundsUsedWithMargin.left = boundsUsed.left - (int)(mfRelMarginLeft * fMarginScale);
			boundsUsedWithMargin.right = boundsUsed.right + (int)(mfRelMarginRight * fMarginScale);
			boundsUsedWithMargin.top = boundsUsed.top - (int)(mfRelMarginTop * fMarginScale);
			boundsUsedWithMargin.bottom = boundsUsed.bottom + (int)(mfRelMarginBottom * fMarginScale);
		}
		
		return fFontHeightToUse;
	}
	
	public void setFontHeight(float fFontHeight)
	{
		// Only a real change marks the bounds dirty.
		if(mfFontHeightPixels != fFontHeight)
		{
			mfFontHeightPixels = fFontHeight;
			mbNeedsBoundsUpdated = true;
		}
	}

	public void setText(String str) { mString = str; mbNeedsBoundsUpdated = true; } 
	public void setGravity(float fGravityX, float fGravityY) {mfGravityX = fGravityX; mfGravityY = fGravityY; mbNeedsBoundsUpdated = true; }  
	public void setTextColor(int color) { mTextPaint.setColor(color); }
	public void setRelMargin(float fRelMarginLeft, float fRelMarginTop, float fRelMarginRight, float fRelMarginBottom) { 
		mfRelMarginLeft = fRelMarginLeft; mfRelMarginRight = fRelMarginRight; mfRelMarginTop = fRelMarginTop; mfRelMarginBottom = fRelMarginBottom;  
		mbNeedsBoundsUpdated = true; }
	
	public int getDrawnOffsetX(){ 
		updateTextBounds();
		// Example: view width 300, margined box width 200, gravity 0.5 gives 50; subtracting the
		// box's left edge turns that into the x of the drawing origin.
		return (int)((miViewWidth - mTextBoundsWithMargin.width()) * mfGravityX ) - mTextBoundsWithMargin.left; 
	}
	public int getDrawnOffsetY(){ 
		updateTextBounds();
		// top is negative above the baseline, so subtracting it moves the baseline down until the
		// box top sits at the gravity position.
		return (int)((miViewHeight - mTextBoundsWithMargin.height()) * mfGravityY ) - mTextBoundsWithMargin.top; 
	}
	public int getDrawnMinX(){ 
		updateTextBounds();
		return getDrawnOffsetX() + mTextBounds.left; 
	}
	public int getDrawnMaxX(){ 
		updateTextBounds();
		return getDrawnOffsetX() + mTextBounds.right; 
	}
	public int getDrawnMinY(){ 
		updateTextBounds();
		return getDrawnOffsetY() + mTextBounds.top; 
	}
	public int getDrawnMaxY(){ 
		updateTextBounds();
		return getDrawnOffsetY() + mTextBounds.bottom; 
	}
	public int getDrawnHeight()
	{
		updateTextBounds();
		return mTextBounds.height();
	}
	public void getDrawnBounds(Rect r)
	{
		updateTextBounds();
		int iOffsetX = getDrawnOffsetX();
		int iOffsetY = getDrawnOffsetY();
		// Same values as the getDrawnMin/Max methods, filled into all four edges in one call.
		r.left = mTextBounds.left + iOffsetX;
		r.right = mTextBounds.right + iOffsetX;
		r.bottom = mTextBounds.bottom + iOffsetY;
		r.top = mTextBounds.top + iOffsetY;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Size is recorded only when layout changed; bounds recompute lazily on next use.
		if(changed){
			mbNeedsBoundsUpdated = true; // view size changed
			
			miViewWidth = right - left;
			miViewHeight = bottom - top;
		}
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // An empty string draws nothing; mString must be set before the first draw.
        if(mString.length() == 0) {
        	return;
        }   
        
        updateTextBounds();
        
        int iOffsetX = getDrawnOffsetX();
        int iOffsetY = getDrawnOffsetY();
        
        mTextPaint.setTextSize(mfFontHeightToUse); // size first, then use the metrics
        
        // The offsets give the baseline origin derived from the margined bounds.
        canvas.drawText(mString, iOffsetX, iOffsetY, mTextPaint);
    }
	
}
