/*
 * Provides a USB bulk transport for printer-class devices and listens for attach and detach
 * broadcasts to track the link. Printers are identified by strings built from vendor id, product
 * id and product name. The comma-separated sDevice filter is matched as substrings of these
 * strings by Open, and also on detach. Open claims the first matching interface and stores its
 * connection and bulk endpoints. WriteData, ReadData and the receiver all share this state.
 * USBOpenFlag is set only by a successful Open and cleared by Close, and writes and attach/detach
 * handling are refused while it is false.
 */
package ValneVex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class USBInterface extends BroadcastReceiver {
	private static final String TAG = "USBInterface";
	/**
	 * Counts device reopens across the recursive retries of one WriteData call; it is reset on
	 * success or when retries are given up.
	 */
	private int ResetUSBTryCnt = 0;

	private Boolean USBOpenFlag = false;
	/**
	 * A comma-separated list of substrings matched against device id strings; when empty, Open
	 * accepts any printer and then pins this to that printer's id.
	 */
	private String sDevice="";
	private String USBName="";
	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;

	private UsbDeviceConnection myDeviceConnection;
	private UsbEndpoint epBulkOutWrite;
	private UsbEndpoint epBulkInRead;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	// download program listener
	public interface OnUpLoadProcessListener {
		void onUpLoadProcess(int nCurrent, int nTotal);
	}

	/**
	 * A null listener is skipped. A listener that is not an OnUpLoadProcessListener throws
	 * ClassCastException, which is caught and logged.
	 */
	private void onUploadProgramme(Object listener, int n, int nTotal) {
		try {
			if (listener != null) {
				((OnUpLoadProcessListener) listener).onUpLoadProcess(n, nTotal);
			}
		} catch (Exception e) {
			Log.d(TAG, "onUploadProgramme Exception: " + e.toString());
		}
	}
	
	public void setsDevice(String _sDevice)
	{
		sDevice=_sDevice;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try {
			// Events are ignored until a successful Open, and again after Close.
			if(USBOpenFlag==null||!USBOpenFlag)
			{
				return;
			}
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
			{
				OPOUtil.WriteLog(USBName+"USB DETACHED");
				String[] printers=getPrinterList();
				// the selected printer is still attached
				String[] DeviceList=sDevice.split(",");
				// If any attached printer's id still contains any filter entry, the connection is
				// kept open.
				for(int i=0;i<printers.length;i++)
				{
					for(int k=0;k<DeviceList.length;k++)
					{
						if(printers[i].indexOf(DeviceList[k])>=0)
						{
							return;
						}
					}
				}
				myDeviceConnection.close();
				myDeviceConnection =null;
			}
			else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
			{
				OPOUtil.WriteLog(USBName+"USB ATTACHED");
				// The device is reopened only when no connection is held, so an attach event does
				// not replace a live link.
				if(null==myDeviceConnection)
				{
					Open();
				}
			}
		}
		catch (Exception e) {
			OPOUtil.WriteLog(USBName+"onReceive Exception:"+e.toString());
		}
	}

	public USBInterface(Context context)
	{
		// listen for device attach/detach events
		IntentFilter intent = new IntentFilter();
		intent.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intent.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The receiver is registered here, so attach and detach events can arrive before Open.
		context.registerReceiver(this, intent);

		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		
		// From Android P upward, the permission PendingIntent is created with FLAG_IMMUTABLE;
		// below that, no flags are used.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P)
		{
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		}
	}

	public String[] getPrinterList() {

		List<String> sList = new ArrayList<String>();

		HashMap<String, UsbDevice> devicemap = mUsbManager.getDeviceList();
		for (UsbDevice devinfo:devicemap.values()) 
		{     
			// Each printer-class interface adds one entry, so a device with two such interfaces is
			// listed twice. For example, vendor 1234, product 5678 and name X give
			// "1234Pid_5678&X".
			int InterfaceCount = devinfo.getInterfaceCount();
			for (int j = 0; j < InterfaceCount; j++) 
			{ 
				UsbInterface InterfaceData = devinfo.getInterface(j);
				if (InterfaceData.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
				{
					if(!mUsbManager.hasPermission(devinfo)){
						// requestPermission only asks and returns at once; the device stays
						// unusable until the user grants access.
						mUsbManager.requestPermission(devinfo,mPermissionIntent);
					}
					sList.add(""+devinfo.getVendorId()+"Pid_"+devinfo.getProductId()+"&"+ devinfo.getProductName());
				}
			}
		}
		OPOUtil.WriteLog(USBName+"USB List:"+sList.toString());
		return sList.toArray(new String[sList.size()]);
	}

	public boolean Open() {
		try
		{
			// Stale endpoints are dropped so that a failed search cannot leave old ones in use.
			epBulkOutWrite = null;
			epBulkInRead = null;

			HashMap<String, UsbDevice> devicemap = mUsbManager.getDeviceList();			
			for (UsbDevice devinfo:devicemap.values()) 
			{   
				int InterfaceCount = devinfo.getInterfaceCount();
				for (int j = 0; j < InterfaceCount; j++) 
				{ 
					UsbInterface InterfaceData = devinfo.getInterface(j);
					if ((InterfaceData.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER))
					{ 
						String sdevtmp=""+devinfo.getVendorId()+"Pid_"+devinfo.getProductId()+"&"+ devinfo.getProductName();
						boolean DeviOK=false;
						if(!"".equals(sDevice))
						{
							String[] DeviceList=sDevice.split(",");
							for(int i=0;i<DeviceList.length;i++)
							{
								if(sdevtmp.indexOf(DeviceList[i])>=0)
								{
									DeviOK=true;
									break;
								}
							}

						}
						else
						{
							DeviOK=true;
						}
						if(DeviOK)
						{
							if(!mUsbManager.hasPermission(devinfo)){
								mUsbManager.requestPermission(devinfo,mPermissionIntent);
							}
							// If an interface has several bulk endpoints per direction, the last
							// one of each direction is kept.
							for (int i = 0; i < InterfaceData.getEndpointCount(); i++) 
							{ 
								UsbEndpoint ep = InterfaceData.getEndpoint(i); 
								if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) 
								{ 
									if (ep.getDirection() == UsbConstants.USB_DIR_IN) 
									{ 
										epBulkInRead = ep; 
									} 
									else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) 
									{ 
										epBulkOutWrite = ep; 
									} 
								} 
							}
							UsbDeviceConnection connection = mUsbManager.openDevice(devinfo);
							
							// Passing true to claimInterface forces the kernel driver off the
							// interface. If the claim fails, the connection is closed and the
							// search goes on.
							if(connection!=null&&connection.claimInterface(InterfaceData, true))
							{
								myDeviceConnection= connection;
								USBOpenFlag=true;
								USBName=devinfo.getProductName()+": ";
								// Pinning the filter to this device makes later detach checks and
								// reopens target the same printer.
								if("".equals(sDevice))
								{
									sDevice = sdevtmp;
								}
								OPOUtil.WriteLog(USBName+"USB Open True");
								return true;
							}
							else if(connection!=null)
							{
								connection.close();
							}
						}
					}
				}
			}
			return false;
		}catch(Exception e)
		{
			OPOUtil.WriteLog(USBName+"USB Open Exception:"+e.toString());
			return false;
		}
	}

	public void Close() {
		// The flag is cleared first, so a write loop in progress stops at its next chunk and the
		// receiver ignores further events.
		USBOpenFlag=false;
		if(null!=myDeviceConnection)
		{
			epBulkInRead=null;
			epBulkOutWrite=null;
			myDeviceConnection.close();
			myDeviceConnection=null;
		}
	}

	public synchronized boolean WriteData(byte[] Data)
	{
		return WriteData(Data,5000);
	}

	public synchronized boolean WriteData(byte[] Data,int TimerOut) {
		if (Data == null )
		{
			return false;
		}
		// A write needs an earlier successful Open; if the connection or OUT endpoint is missing,
		// Open is retried once here.
		if(!USBOpenFlag)
		{
			return false;
		}
		if((null!=myDeviceConnection&&null!=epBulkOutWrite) ||Open())
		{
			try {
				// nothing to send
				if (Data.length == 0) {
					return false;
				}
				byte[] temp = null;
				int transferlen = 0;
				for (int i = 0; i < Data.length;) {
					if(!USBOpenFlag)
					{
						return false;
					}
					// The unsent tail is copied on each pass, because bulkTransfer may send only
					// part of it. For example, 10000 bytes with 4096 sent leaves a 5904-byte copy.
					temp = new byte[Data.length - i];
					System.arraycopy(Data, i, temp, 0, temp.length);
					transferlen=-1;
					try {
						transferlen = myDeviceConnection.bulkTransfer(epBulkOutWrite, temp, temp.length, TimerOut);
						OPOUtil.WriteLog(USBName+"USB WriteData transferlen:"+transferlen);
					} catch(Exception e2) {
						transferlen = -1;
						OPOUtil.WriteLog(USBName+"USB WriteData transferlen Exception:"+e2.toString());
					}
					// A transfer that returns zero or less reopens the device and resends the tail
					// recursively with a third of the timeout, for example 5000, then 1666, then
					// 555 ms. The counter allows two such retries; the third failure gives false.
					if (transferlen <= 0) {
						// reopen the device and retry what is left with a shorter timeout
						myDeviceConnection.close();
						myDeviceConnection =null;
						if (!Open()) {
							return false;
						}
						ResetUSBTryCnt++;
						if (ResetUSBTryCnt < 3) {
							return WriteData(temp,TimerOut/3);
						} else {
							ResetUSBTryCnt=0;
							return false;
						}
					}
					i += transferlen;
				}
				ResetUSBTryCnt=0;
				return true;
			} catch (Exception e) {
				OPOUtil.WriteLog(USBName+"USB WriteData Exception:"+e.toString());
				return false;
			}
		}
		return false;
	}

	public byte[] ReadData() {
		return ReadData(500);
	}

	public synchronized byte[] ReadData(int nTimout) {
		if(null!=myDeviceConnection&&null!=epBulkInRead)
		{
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Each read fills at most one max-size packet.
				byte[] packet =new byte[epBulkInRead.getMaxPacketSize()];
				int ret=0;
				long start = SystemClock.uptimeMillis();
				// The loop runs until one transfer returns data or nTimout ms pass, but each
				// transfer may block up to 1000 ms. A 100 ms request can therefore wait about a
				// second, and an empty array means no data arrived.
				while ((SystemClock.uptimeMillis() - start) < nTimout) {

					ret=myDeviceConnection.bulkTransfer(epBulkInRead, packet, packet.length, 1000);
					if(ret>0)
					{
						buffer.write(packet,0,ret);
						break;
					}

				}
				return buffer.toByteArray();
			} catch (Exception e) {
				// On an exception the connection is dropped, so the next WriteData reopens the
				// device before writing.
				myDeviceConnection.close();
				myDeviceConnection =null;
				OPOUtil.WriteLog(USBName+"USB ReadData Exception:"+e.toString());
				return null;
			}
		}
		else
		{
			return null;
		}
	}
}
