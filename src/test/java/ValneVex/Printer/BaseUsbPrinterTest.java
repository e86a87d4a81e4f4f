/*
 * Exercises BaseUsbPrinter through an empty anonymous subclass against UsbPrinterShadow, which
 * records OUT transfers and answers IN transfers from queued bytes. Before each test the shadow's
 * queues are emptied and two USB devices are attached, of which only the printer-class one may be
 * listed. The tests cover listing, opening by name, writing and reading, and how failed or
 * interrupted writes leave the printer.
 */
package ValneVex.Printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import ValneVex.UsbPrinterShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterShadow.class)
public class BaseUsbPrinterTest {
    private Context context;

    @Before
    public void attachPrinter() {
        // The shadow's queues are static and outlive each test, so leftover outcomes or answers
        // would leak into the next one.
        UsbPrinterShadow.reset();
        context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Interface class 7 is the USB printer class; class 3 on the next device is HID and must
        // stay out of the list.
        shadowOf(usb).addOrUpdateUsbDevice(UsbPrinterShadow.device(4070, 33054, "Label", 7), true);
        shadowOf(usb).addOrUpdateUsbDevice(UsbPrinterShadow.device(1133, 49271, "Keyboard", 3), true);
    }

    @Test
    public void printsToTheListedPrinterAndReadsItsAnswer() {
        BaseUsbPrinter printer = new BaseUsbPrinter(context) {};
        String[] list = printer.getPrinterList();
        // Names follow "Vid_<vid>Pid_<pid>&<product>", here Vid_4070Pid_33054&Label.
        assertArrayEquals(new String[] { "Vid_4070Pid_33054&Label" }, list);

        printer.setsDevice(list[0]);
        assertTrue(printer.Open());
        assertTrue(printer.WriteData(new byte[] { 0x1b, 0x40, 'h', 'i' }));
        assertArrayEquals(new byte[] { 0x1b, 0x40, 'h', 'i' }, UsbPrinterShadow.sent.toByteArray());

        UsbPrinterShadow.answers.add(new byte[] { 0x12, 0x00 });
        assertArrayEquals(new byte[] { 0x12, 0x00 }, printer.ReadData(100));

        printer.Close();
        assertFalse(printer.WriteData(new byte[] { 1 }));
    }

    @Test
    public void openWithNoDeviceNameFindsNothingAndAnEmptyOneTakesAnyPrinter() {
        BaseUsbPrinter printer = new BaseUsbPrinter(context) {};
        // A null name opens nothing, while an empty name matches the first printer found.
        printer.setsDevice(null);
        assertFalse(printer.Open());
        printer.setsDevice("");
        assertTrue(printer.Open());
    }

    @Test
    public void failedWriteAndCloseMidWriteEndQuietly() {
        BaseUsbPrinter printer = new BaseUsbPrinter(context) {};
        printer.setsDevice("");
        assertTrue(printer.Open());
        UsbPrinterShadow.outcomes.add(-1);
        // An outcome of -1 fails the transfer, and the later empty read shows that the connection
        // is gone.
        assertFalse(printer.WriteData(new byte[] { 1 })); // drops the connection
        assertArrayEquals(new byte[0], printer.ReadData(100));

        UsbPrinterShadow.duringWrite = printer::Close;
        assertFalse(printer.WriteData(new byte[] { 2 })); // reopens, then Close comes mid-write
        assertFalse(printer.WriteData(new byte[] { 3 }));
        // Nothing was recorded, which shows the third write never reached a transfer: with no
        // queued outcome, the shadow would have taken every byte.
        assertArrayEquals(new byte[0], UsbPrinterShadow.sent.toByteArray());
    }
}
