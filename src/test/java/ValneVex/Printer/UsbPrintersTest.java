/*
 * Covers the LabelPrinter and PosPrinter singletons against UsbPrinterShadow while one
 * printer-class device is attached. Before each test the shadow's queues are emptied and the
 * device is added again. The singletons keep their state from test to test, so the label printer's
 * choice of USB holds for the whole JVM. The tests check writes before and after Open, the two
 * status queries, bitmap raster output, and how failed transfers and empty reads are handled.
 */
package ValneVex.Printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;

import ValneVex.UsbPrinterShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A USB printer is attached, so LabelPrinter takes USB for this JVM's life. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterShadow.class)
public class UsbPrintersTest {
    private Context context;

    @Before
    public void attachPrinter() {
        // The sent, answers and outcomes queues are static, so each test starts from empty ones.
        UsbPrinterShadow.reset();
        context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(UsbPrinterShadow.device(4070, 33054, "Printer", 7), true);
    }

    @Test
    public void labelPrinterWritesAndReadsItsStatusOverUsb() {
        LabelPrinter printer = LabelPrinter.getInstance(context);
        assertTrue(printer.isUsbPrinter());
        // Before Open, a write fails instead of opening the device itself.
        assertFalse(printer.WriteData(new byte[] { 1 }, 100)); // not open yet
        assertTrue(printer.Open());
        assertTrue(printer.WriteData(new byte[] { 0x1b, 0x40 }, 100));
        assertArrayEquals(new byte[] { 0x1b, 0x40 }, UsbPrinterShadow.sent.toByteArray());

        UsbPrinterShadow.sent.reset();
        UsbPrinterShadow.answers.add(new byte[] { 0x16 });
        assertEquals(0x16, printer.GetStatus());
        assertArrayEquals(new byte[] { 0x10, 0x04, 0x01 }, UsbPrinterShadow.sent.toByteArray());
        // No answer is queued, so the shadow's IN transfer times out and GetStatus reports -1.
        assertEquals(-1, printer.GetStatus());
    }

    @Test
    public void posPrinterReadsThePaperSensorAndPrintsBitmaps() {
        PosPrinter printer = PosPrinter.getInstance(context);
        assertTrue(printer.Open());
        UsbPrinterShadow.answers.add(new byte[] { 0x12 });
        // DLE EOT 4 asks for the paper-roll sensor. The answers 0x12 and 0x1e differ only in bits
        // 2 and 3 (0x0C), and those bits turn the result from true to false.
        assertTrue(printer.RollPaperStatus());
        assertArrayEquals(new byte[] { 0x10, 0x04, 0x04 }, UsbPrinterShadow.sent.toByteArray());
        UsbPrinterShadow.answers.add(new byte[] { 0x1e });
        assertFalse(printer.RollPaperStatus());

        UsbPrinterShadow.sent.reset();
        Bitmap receipt = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.WHITE);
        receipt.setPixel(0, 0, Color.BLACK);
        assertTrue(printer.PrintLabelBitmap(receipt));
        // An 8-pixel row is one byte wide, with height 1. The black pixel 0 sets the high bit,
        // giving 0x80.
        assertArrayEquals(new byte[] { 0x1d, 0x76, 0x30, 0, 1, 0, 1, 0, (byte) 0x80 },
                UsbPrinterShadow.sent.toByteArray());
    }

    @Test
    public void failedTransferIsRetriedAfterReopenAndReadsTimeOut() {
        PosPrinter printer = PosPrinter.getInstance(context);
        assertTrue(printer.Open());
        UsbPrinterShadow.outcomes.add(-1);
        // The first transfer fails and records nothing. The printer reopens and sends again, and
        // with no outcome left the shadow takes both bytes.
        assertTrue(printer.WriteData(new byte[] { 7, 8 }));
        assertArrayEquals(new byte[] { 7, 8 }, UsbPrinterShadow.sent.toByteArray());

        UsbPrinterShadow.sent.reset(); // the retry sends only what the failed transfer left
        UsbPrinterShadow.outcomes.add(2);
        UsbPrinterShadow.outcomes.add(-1);
        // Outcome 2 takes bytes 1 and 2, then -1 fails the next transfer. The retry after reopen
        // sends only bytes 3 and 4, so the recording reads 1, 2, 3, 4 with nothing doubled.
        assertTrue(printer.WriteData(new byte[] { 1, 2, 3, 4 }));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, UsbPrinterShadow.sent.toByteArray());

        UsbPrinterShadow.answers.add(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, printer.ReadData());
        // With no answer queued, the read times out and yields an empty array, not null.
        assertArrayEquals(new byte[0], printer.ReadData());
    }
}
