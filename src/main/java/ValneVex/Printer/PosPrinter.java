/*
 * Drives a POS printer only through the inherited USB transport, as a single instance. The
 * constructor fixes the device filter, and RollPaperStatus and PrintLabelBitmap then work through
 * WriteData and ReadData.
 */
package ValneVex.Printer;

import ValneVex.USBInterface;

import android.content.Context;
import android.graphics.Bitmap;

public class PosPrinter extends USBInterface 
{
	private final String USBPrinterCN1="";
	private final String USBPrinterCL8="";
	private final String USBPrinterVidPidDevice="";
	private static PosPrinter instance;
	private static Context mcontext=null;
	
	static {
		System.loadLibrary("oposcalessdk");
	}
	private PosPrinter(Context context) {
		super(context);
		mcontext=context;
		String[] printers=getPrinterList();
		// Each entry becomes the filter in turn, and the scan stops at the first one matching a
		// prefix. If nothing matches, the last entry listed stays as the filter.
		for(int i = 0; i < printers.length; i++)
		{
			setsDevice(printers[i]);
			if(printers[i].indexOf(USBPrinterCN1)==0||printers[i].indexOf(USBPrinterCL8)==0||printers[i].indexOf(USBPrinterVidPidDevice)==0)
			{
				break;
			}
		}

	}

	public static synchronized PosPrinter getInstance(Context context)
	{
		if(instance==null)
		{
			instance = new PosPrinter(context);	
		}
		return instance;
	}

	public synchronized  boolean RollPaperStatus() 
	{
		// The result is true only when the reply's first byte is 0x12. A failed write, a null
		// reply or an empty reply all give false.
		if (WriteData(new byte[] { 0x10, 0x04, 0x04 }, 100)) {
			byte[] res = ReadData(100);
			if (res != null && res.length != 0) {
				if (res[0] == 0x12) { // 18
					return true;
				}
				return false;
			}
			return false;
		} else {
			return false;
		}
	}
	public boolean PrintLabelBitmap(Bitmap ImageBmp)
	{
		int[] oneddata = new int[ImageBmp.getWidth() * ImageBmp.getHeight()];

		ImageBmp.getPixels(oneddata, 0, ImageBmp.getWidth(), 0, 0, ImageBmp.getWidth(), ImageBmp.getHeight()); 

		// A null conversion result is rejected by the inherited WriteData, which returns false.
		byte[] bmpbytes=opoBmpARGBToESC(oneddata,oneddata.length,ImageBmp.getWidth(),ImageBmp.getHeight());
		return WriteData(bmpbytes,5000);

	}
	private native byte[] opoBmpARGBToESC(int[] ImageData,int DataLen,int Width,int Height);
}
