/*
 * Checks the menu. Choosing the sound module or the recorder opens that app for a result, after
 * which each note goes out to its service as an intent with key and velocity extras. A finished
 * recording is written as a standard MIDI file, and the module choice is restored at the next
 * start. Without the app installed, the menu opens a store page, and donate opens a web page.
 */
package com.appspot.keyboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

	/** Opens the app behind the menu item, as installed, and hands back its result. */
	IntentForResult openAndAnswer(MainActivity app, int item, String pkg, Intent result) {
		// Installing the package lets the menu open the app itself rather than its store page.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		packages.installPackage(info);
		shadowOf(app).clickMenuItem(item);
		IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(pkg + ".MainActivity", opened.intent.getComponent().getClassName());
		// Hands the given intent back as the opened app's RESULT_OK answer.
		shadowOf(app).receiveResult(opened.intent, Activity.RESULT_OK, result);
		return opened;
	}

	static String title(MainActivity app) {
		// The activity's menu field is private, so it is read by reflection.
		Menu menu = ReflectionHelpers.getField(app, "menu");
		return menu.findItem(R.id.instrument).getTitle().toString();
	}

	static void assertSent(Intent note, String service, int key, int velocity) {
		assertEquals(service, note.getComponent().getClassName());
		// The -1 defaults make a missing extra fail instead of passing as 0.
		assertEquals(key, note.getIntExtra("key", -1));
		assertEquals(velocity, note.getIntExtra("velocity", -1));
	}

	@Test
	public void theSoundModuleTakesTheNotesAndStaysChosenAtTheNextStart() throws Exception {
		MainActivity app = AppHost.start().get();
		assertEquals("Sound Module", title(app));
		IntentForResult opened = openAndAnswer(app, R.id.instrument, "com.appspot.soundmodule",
				new Intent().putExtra("instrument", "Strings"));
		// Request code 1 is the sound module; the recorder below uses 2.
		assertEquals(1, opened.requestCode);
		assertEquals("Strings", title(app));
		assertTrue(app.soundModule);

		AppHost.keyboard().send(0x09, 0x90, 60, 100);
		Intent note = shadowOf(app).getNextStartedService();
		assertSent(note, "com.appspot.soundmodule.SoundModuleService", 60, 100);
		// The default true makes a missing sustain extra fail.
		assertFalse(note.getBooleanExtra("sustain", true));
		// In module mode the note is only sent; the SoundPool plays nothing.
		assertTrue(shadowOf(app.sp).getResourcePlaybacks(R.raw.r60).isEmpty());

		MainActivity next = AppHost.start().get();
		assertTrue(next.soundModule);
		// A start in module mode creates no SoundPool.
		assertNull(next.sp);
		assertEquals("Strings", title(next));
	}

	@Test
	public void aRecordingHandsOnTheNotesAndWritesThemToAMidiFile() throws Exception {
		new File("/sdcard").mkdirs();
		// Removes any earlier file, so the one read below was written by this test.
		new File("/sdcard/midirecording.mid").delete();
		MainActivity app = AppHost.start().get();
		IntentForResult opened = openAndAnswer(app, R.id.record, "com.appspot.midirecording",
				new Intent().putExtra("record", true));
		assertEquals(2, opened.requestCode);
		AppHost.keyboard().send(0x09, 0x90, 60, 100);
		// 200 ms is 40 ticks of 5 ms, the lower bound on the delta read below.
		Thread.sleep(200);
		AppHost.keyboard().send(0x08, 0x80, 60, 64);
		assertSent(shadowOf(app).getNextStartedService(), "com.appspot.midirecording.MidiRecordingService", 60, 100);
		// The note-off goes out with velocity 0, not the packet's 64, and the note still plays
		// once locally.
		assertSent(shadowOf(app).getNextStartedService(), "com.appspot.midirecording.MidiRecordingService", 60, 0);
		assertEquals(1, shadowOf(app.sp).getResourcePlaybacks(R.raw.r60).size());
		// Answering record false ends the recording and writes the file.
		shadowOf(app).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra("record", false));

		try (DataInputStream midi = new DataInputStream(new FileInputStream("/sdcard/midirecording.mid"))) {
			byte[] tag = new byte[4];
			midi.readFully(tag);
			assertEquals("MThd", new String(tag));
			assertEquals(6, midi.readInt());
			assertEquals(0, midi.readShort()); // format
			assertEquals(1, midi.readShort()); // tracks
			assertEquals(100, midi.readShort()); // ticks per quarter note
			midi.readFully(tag);
			assertEquals("MTrk", new String(tag));
			byte[] events = new byte[midi.readInt()];
			midi.readFully(events);
			// Nothing may follow the one track.
			assertEquals(-1, midi.read());
			DataInputStream track = new DataInputStream(new ByteArrayInputStream(events));
			assertTrue(readLength(track) < 40); // 5 ms ticks from the start of the recording
			// Note-on 0x90, key 0x3C (60), velocity 0x64 (100), read as one byte and one short.
			assertEquals(0x903C64, track.readUnsignedByte() << 16 | track.readUnsignedShort());
			int delta = readLength(track);
			// The 200 ms pause gives at least 40 ticks, and the bound of 400 ticks is two seconds.
			assertTrue(delta >= 40 && delta < 400);
			assertEquals(0x803C00, track.readUnsignedByte() << 16 | track.readUnsignedShort());
			// End-of-track meta event, with a zero delta.
			assertEquals(0x00FF2F00, track.readInt()); // end of track
			assertEquals(-1, track.read());
		}
	}

	/**
	 * Reads a MIDI variable-length number: seven bits per byte, highest group first, and a set top
	 * bit means more bytes follow. For 81 48, 0x81 gives 1 and continues, then 1<<7 | 0x48 = 200.
	 */
	static int readLength(DataInputStream in) throws Exception {
		int value = 0;
		int b;
		do {
			b = in.readUnsignedByte();
			value = value << 7 | b & 0x7f;
		} while ((b & 0x80) != 0);
		return value;
	}

	@Test
	public void sendLengthWritesEveryGroupBelowTheFirst() {
		// Zero groups are still written: 16384 is 1<<14, groups 1, 0, 0, giving 81 80 00; 2097152
		// is 1<<21 and takes four bytes.
		Object[][] cases = {{0, "00"}, {200, "81 48"}, {16384, "81 80 00"}, {16389, "81 80 05"},
				{2097152, "81 80 80 00"}};
		for (Object[] c : cases) {
			// track is static, so it is reset for each case before its bytes are compared.
			MainActivity.track.reset();
			MainActivity.sendLength((Integer) c[0]);
			assertEquals(c[1], HexFormat.ofDelimiter(" ").formatHex(MainActivity.track.toByteArray()));
		}
	}

	@Test
	public void withoutTheAppTheMenuOpensItsStorePageOrElseTheWebPage() throws Exception {
		MainActivity app = AppHost.start().get();
		// With checks on, starting an intent that nothing resolves fails, so only registered pages
		// can open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String market = "market://details?id=com.appspot.soundmodule";
		String web = "http://play.google.com/store/apps/details?id=com.appspot.soundmodule";
		// Only the web page resolves at first and is opened; once the store page resolves too, the
		// store page is chosen.
		for (String page : new String[] {web, market}) {
			ResolveInfo opener = new ResolveInfo();
			opener.activityInfo = new ActivityInfo();
			opener.activityInfo.packageName = "opener";
			opener.activityInfo.name = "Opener";
			packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), opener);
			shadowOf(app).clickMenuItem(R.id.instrument);
			assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void donateOpensTheDonationPage() throws Exception {
		MainActivity app = AppHost.start().get();
		shadowOf(app).clickMenuItem(R.id.donate);
		Intent page = shadowOf(app).getNextStartedActivity();
		// Only the action and the page are checked, not which activity shows it.
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://blog.example/make-donation.html", page.getDataString());
	}
}
