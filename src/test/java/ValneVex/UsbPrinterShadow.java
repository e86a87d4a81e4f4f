package ValneVex;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;

/**
 * Test shadow of UsbDeviceConnection, standing in for a USB printer: records what goes OUT, taking
 * at most as many bytes as the next queued outcome says (-1 fails the transfer), and answers IN
 * transfers from bytes the test queues, -1 when none (the clock moves on by the timeout, as a bulk
 * read that times out does). Also builds printer devices for ShadowUsbManager.
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterShadow extends ShadowUsbDeviceConnection {
	public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	public static final ArrayDeque<byte[]> answers = new ArrayDeque<>();
	public static final ArrayDeque<Integer> outcomes = new ArrayDeque<>();
	/** Runs inside the next OUT transfer, which then fails: another thread acting mid-write. */
	public static Runnable duringWrite;

	public static void reset()
	{
		sent.reset();
		answers.clear();
		outcomes.clear();
		duringWrite = null;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
	{
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
		{
			if (duringWrite != null)
			{
				Runnable action = duringWrite;
				duringWrite = null;
				action.run();
				return -1;
			}
			Integer outcome = outcomes.poll();
			int taken = outcome == null ? length : Math.min(length, outcome);
			if (taken >= 0)
			{
				sent.write(buffer, offset, taken);
			}
			return taken;
		}
		byte[] answer = answers.poll();
		if (answer == null)
		{
			ShadowSystemClock.advanceBy(Duration.ofMillis(timeout));
			return -1;
		}
		System.arraycopy(answer, 0, buffer, offset, Math.min(length, answer.length));
		return Math.min(length, answer.length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/** A device with one interface of the given class, a bulk OUT and a bulk IN endpoint. */
	public static UsbDevice device(int vid, int pid, String product, int interfaceClass)
	{
		UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
		config.setInterfaces(new Parcelable[] { intf });
		return new UsbDevice.Builder("/dev/bus/usb/001/" + pid, vid, pid, 0, 0, 0, "maker", product, "1.0",
				new UsbConfiguration[] { config }, "serial", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
	}
}
