/*
 * Drives the activity with USB-MIDI packets from the keyboard connection and checks the results:
 * which sample plays at what rate and volume, which keys the piano shades, the sustain state and
 * the screen's keep-on flag. Each packet is four bytes: a code index (0x09 note-on, 0x08 note-off,
 * 0x0B control change), then the MIDI status and two data bytes. send returns only after the
 * reader has asked for the next transfer, so each assertion sees the packets already handled.
 */
package com.appspot.keyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowToast;
import usbmidi.UsbMidiKeyboard;

/** The Roland sound, loaded at the first start, has samples at 48, 60, 72 and 84. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	/**
	 * Requires exactly one play of the resource, at the given rate and left volume within 1e-4, so
	 * a second play of the same sample fails the count.
	 */
	static void assertPlayed(MainActivity app, int sample, double rate, double volume) {
		List<Playback> plays = shadowOf(app.sp).getResourcePlaybacks(sample);
		assertEquals(1, plays.size());
		assertEquals(rate, plays.get(0).rate, 1e-4);
		assertEquals(volume, plays.get(0).leftVolume, 1e-4);
	}

	@Test
	public void noteOnPlaysTheSampleAtOrAboveTheKeyAndShadesItNoteOffFadesIt() throws Exception {
		MainActivity app = AppHost.start().get();
		assertTrue(AppHost.keyboard().send(0x09, 0x90, 62, 100));
		// Key 62 has no sample of its own, so the next sample up, 72, plays ten semitones low:
		// rate 2^(-10/12), about 0.561, at volume 100/127, about 0.787.
		assertPlayed(app, R.raw.r72, Math.pow(2, -10 / 12.0), 100 / 127.0);
		assertTrue(AppHost.piano(app).down[62]);

		assertTrue(AppHost.keyboard().send(0x08, 0x80, 62, 0));
		// Note-off does not stop the stream; it sets a single volume, 0.1, on it.
		assertEquals(List.of(0.1f), AppHost.volumes(app));
		assertFalse(AppHost.piano(app).down[62]);
	}

	@Test
	public void aNoteOnWithVelocityZeroLetsTheKeyGo() throws Exception {
		MainActivity app = AppHost.start().get();
		// Both packets travel in one transfer, and the second is a note-on with velocity 0.
		AppHost.keyboard().send(0x09, 0x90, 60, 127, 0x09, 0x90, 60, 0);
		assertPlayed(app, R.raw.r60, 1, 1);
		assertEquals(List.of(0.1f), AppHost.volumes(app));
		assertFalse(AppHost.piano(app).down[60]);
	}

	@Test
	public void theSustainPedalKeepsReleasedNotesSounding() throws Exception {
		MainActivity app = AppHost.start().get();
		// Controller 64 at 127 turns sustain on; at 63, below, it turns it off.
		AppHost.keyboard().send(0x0B, 0xB0, 64, 127);
		assertTrue(app.sustain);
		AppHost.keyboard().send(0x09, 0x90, 60, 127, 0x08, 0x80, 60, 0);
		assertPlayed(app, R.raw.r60, 1, 1);
		// Under sustain, the note-off sets no volume, so the sample keeps sounding.
		assertTrue(AppHost.volumes(app).isEmpty());
		AppHost.keyboard().send(0x0B, 0xB0, 64, 63);
		assertFalse(app.sustain);
	}

	@Test
	public void theSustainMenuItemTogglesItAndANewStartRestoresIt() throws Exception {
		MainActivity app = AppHost.start().get();
		shadowOf(app).clickMenuItem(R.id.sustain);
		assertTrue(app.sustain);
		assertEquals("Sustain On", ShadowToast.getTextOfLatestToast());
		// The toggle is stored, so a new activity starts with sustain on.
		assertTrue(AppHost.start().get().sustain);

		shadowOf(app).clickMenuItem(R.id.sustain);
		assertFalse(app.sustain);
		assertEquals("Sustain Off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aKeyboardArrivingWithTheAttachIntentIsUsed() throws Exception {
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, UsbMidiKeyboard.device());
		MainActivity app = AppHost.start(attached).get();
		assertTrue(AppHost.keyboard().send(0x09, 0x90, 48, 127));
		assertPlayed(app, R.raw.r48, 1, 1);
	}

	@Test
	public void aDeviceWithNoInEndpointIsNotClaimed() throws Exception {
		// This device's only endpoint is OUT, address 0x01.
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
				.putExtra(UsbManager.EXTRA_DEVICE, UsbMidiKeyboard.device(0x01));
		AppHost.start(attached);
		assertEquals("No interface claim", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pauseLetsTheKeyboardGoAndResumeReadsAgain() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start();
		UsbMidiKeyboard keyboard = AppHost.keyboard();
		assertTrue(keyboard.send(0x09, 0x90, 48, 127));
		// Pause releases the interface and closes the connection, after which bulkTransfer returns
		// -1 without waiting, and the reader thread must end within three seconds.
		controller.pause();
		assertNull(keyboard.claimedInterface);
		assertTrue(keyboard.closed);
		keyboard.reader.join(3000);
		assertFalse(keyboard.reader.isAlive());

		controller.resume();
		assertNotSame(keyboard, AppHost.keyboard());
		assertTrue(AppHost.keyboard().send(0x09, 0x90, 60, 127));
		assertPlayed(controller.get(), R.raw.r60, 1, 1);
	}

	@Test
	public void theIdleCheckLetsTheScreenDimAndANoteKeepsItOn() throws Exception {
		MainActivity app = AppHost.start().get();
		View layout = AppHost.layout(app);
		// Puts the last note one second short of idleTime minutes, which still keeps the screen
		// on; the next second reaches exactly idleTime minutes, and the screen may dim.
		app.lastPlayTime -= app.idleTime * 60 * 1000 - 1000;
		app.new getInactivePeriod().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(layout.getKeepScreenOn());

		app.lastPlayTime -= 1000;
		app.new getInactivePeriod().run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(layout.getKeepScreenOn());

		// The packet after the note-on is handled too.
		AppHost.keyboard().send(0x09, 0x90, 60, 127, 0x08, 0x80, 60, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(layout.getKeepScreenOn());
		assertEquals(List.of(0.1f), AppHost.volumes(app));
	}

	@Test
	public void aKeyAboveTheHighestSamplePlaysThatSampleHigher() throws Exception {
		MainActivity app = AppHost.start().get();
		AppHost.keyboard().send(0x09, 0x90, 90, 127);
		// Key 90 is above the highest sample, 84, so 84 plays six semitones up: rate 2^(6/12),
		// about 1.414.
		assertPlayed(app, R.raw.r84, Math.pow(2, 6 / 12.0), 1);
	}

	@Test
	public void aNoteIsDroppedWhileItsSamplesAreLoading() throws Exception {
		MainActivity app = AppHost.start().get();
		app.buttonArray.get(1).performClick(); // Korg: ten samples, 100 ms apart, up to 81
		// Sent while the samples are loading, this note is dropped, not held: after loading, k81
		// has still not played.
		AppHost.keyboard().send(0x09, 0x90, 81, 127);
		AppHost.waitLoaded(app);
		assertTrue(shadowOf(app.sp).getResourcePlaybacks(R.raw.k81).isEmpty());

		AppHost.keyboard().send(0x09, 0x90, 81, 127);
		assertPlayed(app, R.raw.k81, 1, 1);
	}

	@Test
	public void otherPacketsAndTimeoutsAreSkipped() throws Exception {
		MainActivity app = AppHost.start().get();
		// Pitch bend and program change, then a note-on, in one transfer.
		AppHost.keyboard().send(0x0E, 0xE0, 48, 100, 0x0C, 0xC0, 64, 127, 0x09, 0x90, 60, 127);
		// Pitch bend carries 48 but plays nothing, and the program change's 64 and 127 do not set
		// sustain.
		assertTrue(shadowOf(app.sp).getResourcePlaybacks(R.raw.r48).isEmpty());
		assertFalse(app.sustain);
		assertPlayed(app, R.raw.r60, 1, 1);

		Thread.sleep(1500); // the reader's transfer times out with nothing to read
		// A timed-out transfer returns -1, and the reader still reads on afterwards.
		AppHost.keyboard().send(0x09, 0x90, 72, 127);
		assertPlayed(app, R.raw.r72, 1, 1);
	}
}
