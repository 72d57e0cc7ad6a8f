/*
 * The start: runs the app in Robolectric, which is its host here (mvn test -Dtest=TunerStart).
 * Host does the host's part; Tuner is launched as the launcher would, the screen is rendered to
 * target/tuner-start.png and what it shows is printed.
 */
package com.selreza.tuner4sc.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Draws the launched Tuner's decor view into a window-sized bitmap. It then prints the visible
 * view tree: text views with their text, and image views or views with an id by class and id,
 * indenting only below views that have an id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TunerStart {

	@Test
	public void start() throws Exception {
		Host host = Host.launch();
		View root = host.tuner.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream png = new FileOutputStream("target/tuner-start.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Tuner is on screen (" + root.getWidth() + "x" + root.getHeight() + ", target/tuner-start.png); service bound: "
				+ (host.tuner.mService != null) + ", notification shown: "
				+ (org.robolectric.Shadows.shadowOf(host.service).getLastForegroundNotification() != null));
		print(root, "");
		host.close();
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView)
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": \"" + ((TextView) view).getText() + "\"");
		else if (view instanceof ImageView || !id.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + " " + id);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
	}
}
