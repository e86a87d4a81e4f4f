/*
 * Checks that PosPrinter follows USB hot-plug. With a printer attached it opens. A detach
 * broadcast closes it, so writes fail. An attach broadcast reopens it, so reads and writes work
 * again. Broadcasts reach the receiver only when the test idles Robolectric's main looper.
 */
package ValneVex.Printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import ValneVex.UsbPrinterShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PosPrinter registers for attach and detach in the context of its first getInstance: this JVM's only test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterShadow.class)
public class UsbPrinterAttachTest {
    @Test
    public void detachClosesThePrinterAndAttachReopensIt() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = UsbPrinterShadow.device(4070, 33054, "Printer", 7);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        PosPrinter printer = PosPrinter.getInstance(context);
        assertTrue(printer.Open());
        // The device leaves the manager before the detach broadcast, matching the order on real
        // hardware.
        shadowOf(usb).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printer.WriteData(new byte[] { 1 }, 100));

        // The device is back in the manager before the attach broadcast, so the reopen triggered
        // by it can find it.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[0], printer.ReadData()); // reopened: ReadData itself never opens
        assertTrue(printer.WriteData(new byte[] { 2 }, 100));
        // Only the byte 2 is recorded, because the write made while detached failed without
        // reaching a transfer.
        assertArrayEquals(new byte[] { 2 }, UsbPrinterShadow.sent.toByteArray());
    }
}
