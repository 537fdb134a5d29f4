/*
 * The start: runs the app under Robolectric, the Android host here (mvn -Pstart process-test-classes).
 * It starts the launcher activity with native graphics, lets the main looper run, prints the
 * screen's view tree and what the native stand-in received, and writes target/screen.png.
 */
package com.dalravia.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.dalravia.elevationmars.ElevationMarsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		ElevationMarsActivity activity = Robolectric.buildActivity(ElevationMarsActivity.class).setup().get();
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		View decor = activity.getWindow().getDecorView();
		System.out.println("View tree:");
		print(decor, "  ");
		System.out.println("The native stand-in received:");
		for (String strCall : NativeStandIn.calls.toArray(new String[0]))
			System.out.println("  " + strCall);
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	private static void print(View view, String strIndent)
	{
		String strId = view.getId() == View.NO_ID ? "" : " id=" + view.getResources().getResourceName(view.getId());
		System.out.println(strIndent + view.getClass().getName() + strId + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
				print(((ViewGroup)view).getChildAt(i), strIndent + "  ");
	}
}
