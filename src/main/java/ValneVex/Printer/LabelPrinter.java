/*
 * Drives a label printer over one of two transports, either the inherited USB bulk link or native
 * calls. The single instance's constructor scans the attached printer list once. If an entry
 * matches, it sets the USB device filter and the static UsbPrinter flag. Open, Close, WriteData
 * and ReadData each check that flag and route to the matching transport. GetStatus,
 * PrintLabelBitmap and UpLoadProgram are built on these routed calls, so Open must succeed before
 * they can reach the printer.
 */
package ValneVex.Printer;

import ValneVex.OPOUtil;
import ValneVex.USBInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

public class LabelPrinter extends USBInterface 
{
	/**
	 * These prefixes are tested with indexOf(...)==0 against getPrinterList entries; only the CK1
	 * and WM1 values are ever passed to setsDevice.
	 */
	private final String USBPrinterCK1="";
	private final String USBPrinterWM1="";
	private final String USBPrinterWM1_UP="";
	private static LabelPrinter instance;
	private static Context mcontext=null;
	private static final String TAG = "LabelPrinter";
	private static boolean UsbPrinter = false;

	static {
		System.loadLibrary("oposcalessdk");
	}
	private LabelPrinter(Context context) {
		super(context);
		mcontext=context;
		UsbPrinter = false;
		String[] printers=getPrinterList();
		// A CK1 match ends the scan, but a WM1 match does not, so a later CK1 entry still replaces
		// the WM1 filter. An empty list leaves UsbPrinter false, and all I/O then goes through the
		// native calls.
		for(int i = 0; i < printers.length; i++)
		{
			if(printers[i].indexOf(USBPrinterCK1)==0)
			{
				setsDevice(USBPrinterCK1);
				UsbPrinter = true;
				break;
			}else if(printers[i].indexOf(USBPrinterWM1)==0||printers[i].indexOf(USBPrinterWM1_UP)==0){
				setsDevice(USBPrinterWM1);
				UsbPrinter = true;
			}
		}
	}

	/**
	 * Only the first call's Context is used; every later call returns the same object.
	 */
	public static synchronized LabelPrinter getInstance(Context context)
	{
		if(instance==null)
		{
			instance = new LabelPrinter(context);	
		}
		return instance;
	}

	public boolean isUsbPrinter() {
		return UsbPrinter;
	}
	
	@Override
	public boolean Open() {
		if (UsbPrinter) {
			return super.Open();
		}else {
			// The native call reports success by returning 1.
			return opoOpen("",921600)==1;
		}
	}
	@Override
	public void Close() {
		if (UsbPrinter) {
			super.Close();
		}else {
			this.opoClose();
		}
	}
	@Override
	public synchronized boolean WriteData(byte[] Data,int TimerOut) {
		if (Data == null) return false;

		if (UsbPrinter) {
			return super.WriteData(Data,TimerOut);
		}else {
			return this.opoWriteData(Data, TimerOut)==1;
		}
	}
	@Override
	public synchronized byte[] ReadData(int Timer) {
		if (UsbPrinter) {
			return super.ReadData(Timer);
		}else {
			return this.opoReadData(Timer);
		}

	}
	public synchronized int GetStatus() {
		if (UsbPrinter) {
			// Up to three rounds are tried. A failed write returns -2 at once, and an empty or
			// missing reply starts another round. Three empty replies give -1, and the first
			// non-empty reply is decoded natively.
			for (int ntry = 0; ntry < 3; ntry++) {
				if (!WriteData(new byte[] { 0x10, 0x04, 0x01 }, 100)) {
					OPOUtil.WriteLog("GetStatus WriteData Error!");
					return -2;// write error
				}
				byte[] readbuf = ReadData(100);
				if (readbuf != null && readbuf.length > 0) {
					return opoGetStatus(readbuf);
				}
			}
			return -1;// no status read
		}else {
			return opoGetStatus(null);
		}

	}
	public boolean PrintLabelBitmap(Bitmap ImageBmp)
	{
		// Pixels are copied row by row with a stride equal to the width, so a 384x200 bitmap gives
		// 76800 ARGB ints.
		int[] oneddata = new int[ImageBmp.getWidth() * ImageBmp.getHeight()];

		ImageBmp.getPixels(oneddata, 0, ImageBmp.getWidth(), 0, 0, ImageBmp.getWidth(), ImageBmp.getHeight()); 

		byte[] bmpbytes=opoBmpARGBToESC(oneddata,oneddata.length,ImageBmp.getWidth(),ImageBmp.getHeight());
		return WriteData(bmpbytes,5000);

	}

	public native int opoOpen(String PortOrAddress,int baudrate);
	private native void opoClose();
	// Function: Write data to the printer.
	// Parameters: [IN] writebuf - bytes to write
	//      [IN] TimeoutMs - timeout
	private native int opoWriteData(byte[] writebuf,int TimeoutMs);
	private native byte[] opoReadData(int TimeoutMs);

	private native int opoGetStatus(byte[] writebuf);

	// Function: Convert Bitmap data to ESC Code.
	// Parameters: [IN] ImageData:ARGB code, [IN] Width:Bitmap Width, [IN] Height:
	//      Bitmap Height
	// Return: ESC Code array
	private native byte[] opoBmpARGBToESC(int[] ImageData,int DataLen,int Width,int Height);

	private native int opoUpLoadProgram(int Machine,String file,USBInterface.OnUpLoadProcessListener listener);

	public interface OnStatusChangedListener {
		void onStatusChanged(int nStatus);
	}

	// Function: download program to printer. This function may be blocking.
	// Parameters: [IN] filename - program file path
	//      [IN] processListener - progress listener
	// Return: -1 if the file is missing or on error
	public int UpLoadProgram(String filename, USBInterface.OnUpLoadProcessListener processListener) {
		// The machine code is 1, or 1 + 0x64 = 101 on USB. A missing file or any exception returns
		// -1.
		int machine = 0x01;
		if (UsbPrinter) machine+=0x064;
		try {

			File f = new File(filename);
			if (!f.exists()) {
				return -1;
			}
			return opoUpLoadProgram(machine, f.getAbsolutePath(), processListener);
		} catch (Exception e) {
			Log.d(TAG, "UpLoadProgram Exception: " + e.toString());
			return -1;

		}
	}

}
