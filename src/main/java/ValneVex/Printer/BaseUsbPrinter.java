/*
 * Finds USB printer-class interfaces through Android's UsbManager, asks for permission, claims one
 * interface and moves bytes over its endpoints. getPrinterList builds a "Vid_…Pid_…&name" string
 * per printer interface; passing one of those to setsDevice picks the target for Open, and an
 * empty string accepts the first printer that opens. Open stores the connection and endpoints that
 * WriteData and ReadData use, and Close clears them. After a failed transfer WriteData drops the
 * connection, and the next WriteData call tries Open again while the open flag is still set.
 */
package ValneVex.Printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class BaseUsbPrinter {
    private static final String TAG = "BaseUSB";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";


    /**
     * Set only by a successful Open and cleared by Close. WriteData checks it before each transfer
     * and ReadData before each read, so a Close from another thread ends either loop at its next
     * check.
     */
    private boolean isOpenFlag = false;
    private String sDevice;


    public void setsDevice(String sDevice) {
        this.sDevice = sDevice;
    }
    /**
     * 获取已授予权限的连接
     */
    private UsbDeviceConnection myDeviceConnection;
    /**
     * 权限请求对象
     */
    private PendingIntent mPermissionIntent;

    /**
     * usb管理
     */
    private UsbManager mUsbManager;
    /**
     * 端点写入
     */
    private UsbEndpoint epBulkOut;

    /**
     * 端点读取
     */
    private UsbEndpoint epBulkIn;

    public BaseUsbPrinter(Context context)
    {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The system sends this intent with the permission action once the user answers the dialog
        // that requestPermission shows.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 获取当前链接的所有打印机设备信息
     */
    public String[] getPrinterList() {
        List<String> sList = new ArrayList<>();

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            int interfaceCount = usbDevice.getInterfaceCount();
            for (int j = 0; j < interfaceCount; j++) {
                UsbInterface intf = usbDevice.getInterface(j);
                // Only interfaces of the USB printer class are listed. A device with several such
                // interfaces gets one entry for each.
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    //获取usb设备权限
                    if (!mUsbManager.hasPermission(usbDevice)) {
                        mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                    }
                    //将每个usb设备信息写入列表
                    sList.add("Vid_" + usbDevice.getVendorId() + "Pid_" + usbDevice.getProductId() + "&" + usbDevice.getProductName());
                }
            }
        }
        // Gives an empty array when no printer interface is attached.
        return sList.toArray(new String[sList.size()]);
    }


    public boolean Open() {
        //枚举USB设备
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();


        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        // 枚举USB设备中的所有接口
        while (iterator.hasNext()) {

            UsbDevice usbDevice = iterator.next();  //获取对应usb设备
            int interfaceCount = usbDevice.getInterfaceCount();   //获取usb接口的数目

            for (int j = 0; j < interfaceCount; j++) {
                UsbInterface intf = usbDevice.getInterface(j);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    //判断是否是目标设备（为空时使用任意打印机）
                    String deviceName = "Vid_" + usbDevice.getVendorId() + "Pid_" + usbDevice.getProductId() + "&" + usbDevice.getProductName();
                    // Until setsDevice is called, sDevice is null and neither test matches, so
                    // Open returns false.
                    if (deviceName.equals(sDevice) || "".equals(sDevice)) {
                        if (!mUsbManager.hasPermission(usbDevice)) {
                            // requestPermission returns without waiting for the user's answer, so
                            // opening the device can still fail on this pass.
                            mUsbManager.requestPermission(usbDevice, mPermissionIntent);
                        }

                        //第一个端点用于写入，第二个端点用于读取
                        epBulkOut = intf.getEndpoint(0);
                        if (intf.getEndpointCount() > 1) {
                            // Set before the connection is known to work, so a failed Open can
                            // leave endpoints from the last printer tried.
                            epBulkIn = intf.getEndpoint(1);
                        }
                        UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);

                        if (connection != null) {
                            // Passing true asks Android to detach any kernel driver bound to the
                            // interface. If the claim fails, the connection is closed and the
                            // search moves on to the next interface.
                            if (connection.claimInterface(intf, true)) {
                                isOpenFlag = true;
                                myDeviceConnection = connection;

                                return true;
                            }
                            connection.close();
                        }
                    }
                }
            }
        }
        return false;
    }

    public void Close() {
        // The flag is cleared before the connection closes, so the write and read loops stop
        // instead of using a closed connection.
        isOpenFlag = false;
        if (myDeviceConnection != null) {
            myDeviceConnection.close();
            myDeviceConnection = null;
        }
    }

    public synchronized boolean WriteData(byte[] data) {
        return WriteData(data, 0);
    }

    /**
     * With a timeout of 0, bulkTransfer waits with no time limit.
     */
    public synchronized boolean WriteData(byte[] data, int timeout) {
        //连接断开时重新打开设备后再写入
        if (myDeviceConnection != null) {
            int len = 0;
            int transferlen = -1;
            // A transfer may take only part of the buffer, so each pass sends what is left.
            // Example: with 100 bytes, if the first transfer takes 64, len becomes 64 and the next
            // pass copies the last 36 bytes from offset 64.
            while (len < data.length) {
                if (!isOpenFlag)
                    return false;
                byte[] temp = new byte[data.length - len];
                System.arraycopy(data, len, temp, 0, temp.length);
                try {
                    //写数据给设备
                    transferlen = myDeviceConnection.bulkTransfer(epBulkOut, temp, temp.length, timeout);
                } catch (Exception e) {
                    transferlen = -1;
                }
                Log.d(TAG,  " WriteData: " + transferlen + "len: " + len);
                if (transferlen == -1) {
                    // Dropping the connection here lets the next call go through the reopen path
                    // below. A Close from another thread may have dropped it already.
                    if (myDeviceConnection != null)
                        myDeviceConnection.close();
                    myDeviceConnection = null;
                    return false;
                }
                len += transferlen;
                if (len >= data.length) {
                    return true;
                }
            }
        }
        // Reached when there was no connection on entry. Open is tried up to 20 times, 100 ms
        // apart, which is about two seconds. On success the recursive call sends the whole array
        // from its first byte.
        if (!isOpenFlag)
            return false;
        if (myDeviceConnection == null) {
            for (int i = 0; i < 20; i++) {
                if (Open())
                    return WriteData(data, timeout);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public synchronized byte[] ReadData(int timeout) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Each read waits up to 10 ms, so a timeout of 500 allows 50 reads, and any timeout below
        // 10 allows none.
        for (int i = 0; i < timeout / 10 ; i++) {
            if(!isOpenFlag || myDeviceConnection == null || epBulkIn == null)
                break;
            // Sized to one packet, so each read returns at most one packet of data.
            byte[] buffertemp = new byte[epBulkIn.getMaxPacketSize()];

            //读取设备数据
            int rvlen = myDeviceConnection.bulkTransfer(epBulkIn, buffertemp, buffertemp.length, 10);
            // Empty reads before any data arrives keep the loop waiting. The first empty read
            // after data has arrived ends it.
            if (rvlen <= 0){
                if (received.size() > 0)
                    break;
            }else {
                    received.write(buffertemp, 0, rvlen);

            }

        }
        Log.d(TAG, "ReadData: len " + received.size());
        // An empty array means nothing arrived in time, the device was closed, or there is no read
        // endpoint.
        return received.toByteArray();

    }

}
