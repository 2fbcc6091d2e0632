/*
 * Checks what a start shows and loads: three sound buttons, the piano and the banner, with the
 * saved sound selected and its samples loaded. A button click switches sound, leaves module mode
 * and saves both choices for the next start. A sample that cannot load is reported in a toast.
 */
package com.appspot.keyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import com.google.android.gms.ads.AdView;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Only the selected button has the black border, and soundList must be keyed by exactly the
	 * current sound's notes.
	 */
	static void assertSelected(MainActivity app, int n) {
		for (int i = 0; i < 3; i++) {
			Button button = app.buttonArray.get(i);
			int border = shadowOf(button.getBackground()).getCreatedFromResId();
			assertEquals(i == n ? R.drawable.border_black : R.drawable.border, border);
		}
		Sound sound = app.soundArray.get(n);
		assertSame(sound, app.sound);
		assertEquals(new HashSet<>(sound.notes), app.soundList.keySet());
	}

	@Test
	public void startShowsButtonsPianoAndBannerAndLoadsTheSavedSound() throws Exception {
		// The select value of 2 in the setting preferences picks the third sound.
		context.getSharedPreferences("setting", 0).edit().putInt("select", 2).commit();
		MainActivity app = AppHost.start().get();

		ViewGroup layout = AppHost.layout(app);
		String[] names = {"Roland SC88", "Korg 01/WFD", "Yamaha XG"};
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((Button) layout.getChildAt(i)).getText().toString());
		}
		assertTrue(layout.getChildAt(3) instanceof Piano);
		assertTrue(layout.getChildAt(4) instanceof AdView);
		assertSelected(app, 2);
		assertFalse(app.progress.isShowing());
	}

	@Test
	public void aButtonLoadsItsSoundLeavesModuleModeAndIsSavedForTheNextStart() throws Exception {
		// Starting in module mode loads no samples.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("soundModule", true).commit();
		MainActivity app = AppHost.start().get();
		assertTrue(app.soundList.isEmpty());

		app.buttonArray.get(1).performClick();
		AppHost.waitLoaded(app);
		assertSelected(app, 1);
		assertFalse(app.soundModule);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("soundModule", true));
		assertEquals(1, context.getSharedPreferences("setting", 0).getInt("select", 0));

		assertSelected(AppHost.start().get(), 1);
	}

	@Test
	public void aSampleThatFailsToLoadIsReported() throws Exception {
		MainActivity app = AppHost.start().get();
		// No raw resource exists for this note, so the SoundPool shadow's name lookup in load
		// fails.
		app.soundArray.get(1).notes.add(0, 30); // no sample k30
		app.buttonArray.get(1).performClick();
		long end = System.currentTimeMillis() + 5000;
		// The error comes back asynchronously, so the main looper is idled until a toast shows or
		// five seconds pass.
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Load Sound Error for Korg"));
	}
}
