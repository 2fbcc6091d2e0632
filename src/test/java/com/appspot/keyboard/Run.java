package com.appspot.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;

/**
 * The start, not part of the test run: mvn -q test -Dtest=Run -Dkeys=60,64,67. MainActivity starts
 * from the launcher intent with the keyboard stand-in plugged in, which plays each key (velocity
 * 100); the window is saved to target/screen.png with the keys shaded, then the keys are let go.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Run {
	@Test
	public void run() throws Exception {
		MainActivity app = AppHost.start().get();
		ShadowSoundPool pool = shadowOf(app.sp);
		String[] keys = System.getProperty("keys", "60,64,67").split(",");
		for (String key : keys) {
			AppHost.keyboard().send(0x09, 0x90, Integer.parseInt(key.trim()), 100);
			for (int note : app.sound.notes) {
				String sample = app.sound.fileName + note;
				int id = app.getResources().getIdentifier("raw/" + sample, null, app.getPackageName());
				for (Playback p : pool.getResourcePlaybacks(id)) {
					System.out.printf("key %s: sample %s, rate %.3f, volume %.3f%n", key, sample, p.rate, p.leftVolume);
				}
			}
			pool.clearPlayed();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View screen = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen with the keys shaded: target/screen.png");
		for (String key : keys) {
			int k = Integer.parseInt(key.trim());
			AppHost.keyboard().send(0x08, 0x80, k, 0);
			System.out.printf("key %s off: stream volumes set %s, shaded %b%n", key, AppHost.volumes(app), AppHost.piano(app).down[k]);
			AppHost.volumes(app).clear();
		}
	}
}
