package com.appspot.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.ViewGroup;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadow.api.Shadow;
import usbmidi.UsbMidiKeyboard;

/** Starts MainActivity in Robolectric as the launcher does, with the keyboard stand-in plugged in. */
public class AppHost {
	static ActivityController<MainActivity> start() throws InterruptedException {
		UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		shadowOf(usb).addOrUpdateUsbDevice(UsbMidiKeyboard.device(), true);
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.appspot.keyboard"));
	}

	/** Starts it from the given intent, with no keyboard listed. */
	static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitLoaded(controller.get());
		return controller;
	}

	/** Waits for the loader thread to load every sample of the current sound and close its dialog. */
	static void waitLoaded(MainActivity app) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!app.soundModule && app.progress.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The activity's own layout: the buttons, the piano and the banner. */
	static ViewGroup layout(MainActivity app) {
		return (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	static Piano piano(MainActivity app) {
		return (Piano) layout(app).getChildAt(3);
	}

	static UsbMidiKeyboard keyboard() {
		return UsbMidiKeyboard.claimed;
	}

	/** The volumes that the app set on its SoundPool streams, in order. */
	static List<Float> volumes(MainActivity app) {
		return ((VolumeRecorder) Shadow.extract(app.sp)).volumes;
	}

	/**
	 * Robolectric's SoundPool shadow, which records each play, here also records volume changes,
	 * and, as a device does, fails to load a resource that is not there.
	 */
	@Implements(SoundPool.class)
	public static class VolumeRecorder extends ShadowSoundPool {
		final List<Float> volumes = new CopyOnWriteArrayList<>();

		@Implementation
		protected void _setVolume(int streamId, float left, float right) {
			volumes.add(left);
		}

		@Implementation
		protected int load(Context context, int resId, int priority) {
			context.getResources().getResourceName(resId);
			return super.load(context, resId, priority);
		}
	}
}
