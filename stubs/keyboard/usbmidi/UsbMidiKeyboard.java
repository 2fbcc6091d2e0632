/*
 * Stand-in for a USB MIDI keyboard, a device that is not here. Robolectric's UsbManager lists the
 * device that device() builds; this shadow of UsbDeviceConnection is the keyboard at the other end
 * of the cable: bulkTransfer on its IN endpoint hands back the 4-byte USB-MIDI packets that send
 * queued, or -1 once the timeout passes with none, as a real transfer does. It is registered in
 * src/test/resources/robolectric.properties.
 */
package usbmidi;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class UsbMidiKeyboard {
	static final int IN = 0x81;

	/** The connection that claimed the keyboard last: the one the app reads from. */
	public static volatile UsbMidiKeyboard claimed;

	public volatile UsbInterface claimedInterface;
	public volatile boolean closed;
	public volatile Thread reader;
	private final LinkedBlockingQueue<byte[]> transfers = new LinkedBlockingQueue<>();
	private int queued;
	private int handled;

	/**
	 * The keyboard as the host sees it: one MIDI streaming interface (audio class 1, subclass 3)
	 * with a bulk IN endpoint, address 0x81.
	 */
	public static UsbDevice device() {
		return device(IN);
	}

	/** A MIDI device whose one bulk endpoint has the given address: 0x01 is an OUT endpoint. */
	public static UsbDevice device(int address) {
		UsbEndpoint in = new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface midi = new UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
		midi.setEndpoints(new Parcelable[] {in});
		UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {midi});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in",
				"MIDI keyboard", "1.0", new UsbConfiguration[] {configuration}, "1", false, false, true,
				false, false).build(new IUsbSerialReader.Default());
	}

	/**
	 * Queues one transfer of 4-byte packets and waits until the reader has handled it and asks
	 * for more. False when no reader came back within 5 seconds.
	 */
	public synchronized boolean send(int... bytes) throws InterruptedException {
		byte[] transfer = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			transfer[i] = (byte) bytes[i];
		}
		queued++;
		transfers.add(transfer);
		long end = System.currentTimeMillis() + 5000;
		while (handled < queued && System.currentTimeMillis() < end) {
			wait(100);
		}
		return handled >= queued;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		claimedInterface = intf;
		claimed = this;
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		boolean held = intf == claimedInterface;
		claimedInterface = null;
		return held;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (this) {
			reader = Thread.currentThread();
			// The reader is back: every transfer taken so far has been handled.
			handled = queued - transfers.size();
			notifyAll();
		}
		byte[] transfer = null;
		try {
			if (!closed && endpoint.getAddress() == IN) {
				transfer = transfers.poll(timeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (transfer == null) {
			return -1;
		}
		int n = Math.min(transfer.length, length);
		System.arraycopy(transfer, 0, buffer, 0, n);
		return n;
	}
}
