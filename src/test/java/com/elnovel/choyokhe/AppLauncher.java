package com.elnovel.choyokhe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: `mvn -B test -Dtest=AppLauncher`. Prints the list's rows and the
 * track title, and saves a picture of the window as target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		Device device = new Device();
		Audio62994 audio = device.launch();
		ListView list = audio.getListView();
		device.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
			&& !Audio62994_PlaylistManager.isBusy(audio));
		View window = audio.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			System.out.println("row " + row + ": " + ((AudioItem)list.getAdapter().getItem(row)).getDisplayTitle());
		}
		System.out.println("track title: " + ((TextView)audio.findViewById(R.id.track_title)).getText());
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", "screen.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png");
	}
}
