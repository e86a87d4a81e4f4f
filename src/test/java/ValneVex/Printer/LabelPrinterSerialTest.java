/*
 * Drives the LabelPrinter singleton over a serial port while no USB printer is attached. A
 * PtyDevice plays the printer at the path in the OPO_PRINTER_PORT environment variable. Each test
 * takes the instance and opens it. The tests then check raw writes and timed reads, the status
 * query, raster output of a bitmap, and program upload with progress reports.
 */
package ValneVex.Printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import ValneVex.PtyDevice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** No USB printer is attached: LabelPrinter works over the serial port, a socat pty here. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterSerialTest {
    private static PtyDevice device;
    private LabelPrinter printer;

    @Before
    public void openPrinter() throws Exception {
        if (device == null) {
            // An unset variable makes getenv return null, and new File(null) throws
            // NullPointerException.
            device = new PtyDevice(new File(System.getenv("OPO_PRINTER_PORT")));
        }
        printer = LabelPrinter.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(printer.isUsbPrinter());
        assertTrue(printer.Open());
    }

    @AfterClass
    public static void stopPrinter() {
        device.close();
    }

    @Test
    public void writesAndReadsOverTheSerialPort() throws Exception {
        assertTrue(printer.WriteData(new byte[] { 0x1b, 0x40, 'A' }));
        assertArrayEquals(new byte[] { 0x1b, 0x40, 'A' }, device.read(3));
        device.send(new byte[] { 5, 6 });
        assertArrayEquals(new byte[] { 5, 6 }, printer.ReadData(1000));

        printer.Close();
        // After Close, a timed write fails rather than reopening the port.
        assertFalse(printer.WriteData(new byte[] { 1 }, 100));
    }

    @Test
    public void statusIsTheFirstByteOfTheAnswer() throws Exception {
        device.send(new byte[] { 0x16 });
        // GetStatus sends DLE EOT 1 (10 04 01) and returns the first byte of the answer. With no
        // answer waiting, the second call gives -1 but still sends the query.
        assertEquals(0x16, printer.GetStatus());
        assertArrayEquals(new byte[] { 0x10, 0x04, 0x01 }, device.read(3));
        assertEquals(-1, printer.GetStatus());
        assertArrayEquals(new byte[] { 0x10, 0x04, 0x01 }, device.read(3));
    }

    @Test
    public void labelBitmapIsSentAsRasterImage() throws Exception {
        Bitmap label = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        label.eraseColor(Color.WHITE);
        label.setPixel(0, 0, Color.BLACK);
        label.setPixel(9, 0, Color.BLACK);
        label.setPixel(1, 1, Color.rgb(200, 200, 200));
        label.setPixel(2, 1, Color.TRANSPARENT);
        label.setPixel(8, 1, Color.rgb(100, 100, 100));

        assertTrue(printer.PrintLabelBitmap(label));
        // GS v 0 in normal mode. Ten pixels round up to 2 bytes of width, and the height is 2
        // rows. Row 0: pixels 0 and 9 give 0x80 and 0x40. Row 1: gray 200 and transparent stay
        // blank, and gray 100 at pixel 8 sets the high bit of byte 2.
        assertArrayEquals(new byte[] { 0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0, (byte) 0x80 },
                device.read(12));
    }

    @Test
    public void programUploadsWithProgress() throws Exception {
        byte[] program = new byte[3000];
        for (int i = 0; i < program.length; i++) {
            // The index-based pattern makes dropped or reordered bytes show up in the comparison.
            program[i] = (byte) (i * 13);
        }
        File file = new File("target/printer-program.bin");
        Files.write(file.toPath(), program);
        List<int[]> progress = new ArrayList<>();

        assertEquals(0, printer.UpLoadProgram(file.getPath(), (current, total) ->
                progress.add(new int[] { current, total })));
        assertArrayEquals(program, device.read(program.length));
        assertArrayEquals(new int[] { 3000, 3000 }, progress.get(progress.size() - 1));

        // A missing file returns -1 before any progress listener would be called, so null is
        // accepted there.
        assertEquals(-1, printer.UpLoadProgram("target/no-such-program.bin", null));
    }
}
