/*
 * Checks TextLabel's sizing and placement against a Paint set up like the label's. Native graphics
 * mode is used so that text measurements and font metrics are real values. Margins are fractions
 * of the line height, and gravity places the text between them.
 */
package com.dalravia.elevationlib;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the HTML view's title: auto-fit, fixed font height, gravity and margins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLabelTest
{
	private static final String kText = "Olympus Mons";
	private TextLabel label;

	@Before
	public void makeLabel()
	{
		label = new TextLabel(RuntimeEnvironment.getApplication());
		label.setText(kText);
	}

	/** A paint as the label's, at fFontHeight. */
	private static Paint paint(float fFontHeight)
	{
		Paint paint = new Paint();
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		paint.setTextSize(fFontHeight);
		return paint;
	}

	private static float lineHeight(float fFontHeight)
	{
		Paint.FontMetrics fontMetrics = paint(fFontHeight).getFontMetrics();
		// The line height is the distance from top to bottom of the font metrics at that size.
		return fontMetrics.bottom - fontMetrics.top;
	}

	@Test
	public void autoFitScalesTheMeasuringSizeByTheLimitingSide()
	{
		// As the comment's example: a view half as wide as the text measured at 128 gives 64
		int iHalfTextWidth = Math.round(paint(TextLabel.kfMeasureSize).measureText(kText) / 2);
		assertEquals(64, label.calcTextBoundsForViewSize(iHalfTextWidth, 10000, null, null), 0.5);
		int iHalfLineHeight = Math.round(lineHeight(TextLabel.kfMeasureSize) / 2);
		// With a very wide view, the height limits instead: half a line height again gives 64.
		assertEquals(64, label.calcTextBoundsForViewSize(10000, iHalfLineHeight, null, null), 0.5);
	}

	@Test
	public void aFixedFontHeightIgnoresTheViewSize()
	{
		label.setFontHeight(20);
		Rect bounds = new Rect();
		// A 10x10 view does not change the fixed 20, and the bounds take the whole-pixel line
		// height.
		assertEquals(20, label.calcTextBoundsForViewSize(10, 10, bounds, null), 0);
		Paint.FontMetricsInt fontMetrics = paint(20).getFontMetricsInt();
		assertEquals(fontMetrics.bottom - fontMetrics.top, bounds.height());
	}

	@Test
	public void gravityPlacesTheTextInsideItsMargins()
	{
		label.setFontHeight(20);
		// The margins, as fractions of the line height, are 0.5 left, 0.25 top, 1 right and 0.5
		// bottom, as the asserts below show.
		label.setRelMargin(0.5f, 0.25f, 1f, 0.5f);
		label.layout(0, 0, 300, 100);
		float fLineHeight = lineHeight(20);
		Rect drawn = new Rect();
		label.getDrawnBounds(drawn);
		// The default gravity puts the text at the left and top margins.
		assertEquals((int)(0.5f * fLineHeight), drawn.left);
		assertEquals((int)(0.25f * fLineHeight), drawn.top);
		label.setGravity(1, 1);
		label.getDrawnBounds(drawn);
		// Gravity (1, 1) moves it to the right and bottom margins of the 300x100 view.
		assertEquals(300 - (int)fLineHeight, drawn.right);
		assertEquals(100 - (int)(0.5f * fLineHeight), drawn.bottom);
	}
}
