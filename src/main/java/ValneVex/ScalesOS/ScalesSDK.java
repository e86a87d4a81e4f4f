/*
 * Wraps a native scale library behind a singleton whose state is all static, so every caller
 * shares one listener, context and WeightInfo. Constructing the instance registers this class so
 * the native side can call back with weight messages and download progress. Open checks the device
 * file, opens it natively and switches on auto mode. Each weight message then updates the shared
 * WeightInfo and, when that update returns true, the listener runs on the main thread. A thread
 * started with the first instance calls ReadThread once a second until setScaleAlwaysRead is
 * called.
 */
package ValneVex.ScalesOS;

import ValneVex.OPOUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class ScalesSDK {

    private static final String TAG = "ScalesSDK";

    /**
     * Reset in the constructor and set to true by the first weight message from the native side.
     */
    private static boolean mNowAutoMode = false;

    private static WeightInfo minfo = null;

    private static ScalesSDK instance = null;

    private static WeightChangedListener mWeightChangedListener = null;

    private static Context mcontext = null;

    public interface WeightChangedListener {
        void onWeightChanged(WeightInfo paramWeightInfo);
    }

    /**
     * Once true, the polling thread started in getInstance leaves its loop, and nothing here sets
     * it back to false.
     */
    private static Boolean alwaysRead = false;

    // Called from the native library with the latest weight message
    private static void OPO_OnOPOModule(final String msg) {
        try {
            if (mNowAutoMode == false) {
                mNowAutoMode = true;
            }

            // The listener check comes first, so with no listener set, messages are dropped
            // without updating minfo.
            if (mWeightChangedListener == null || !minfo.updata(msg)) {
                return;
            }

            // The listener gets the shared minfo object itself, on the main thread, not on the
            // native caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWeightChangedListener.onWeightChanged(minfo);
                    } catch (Exception e) {
                        Log.d(TAG, "OPO_OnOPOModule: " + e.toString());
                    }
                }
            });
        }
        catch (Exception e) {
            Log.d(TAG, "OPO_OnOPOModule Exception: " + e.toString());
        }
    }

    private static native int SetModuleCallBack(String libCallbackName);
    private static native int SetAutoMode();

    static {
        // Runs at class initialization, so the library is loaded before any native method here can
        // be called.
        System.loadLibrary("oposcalessdk");
    }

    /**
     * Constructor
     */
    private ScalesSDK() {

        mNowAutoMode = false;

        minfo = new WeightInfo();

        // Class path the native library uses to call back into this class
        String libCallbackName = "ValneVex/ScalesOS/ScalesSDK";

        // The log treats a nonzero result as success.
        int cr = SetModuleCallBack(libCallbackName);

        if (cr != 0) {
            Log.d(TAG, "SetModuleCallBack: OK");
        }
        else {
            Log.d(TAG, "SetModuleCallBack: Fail");
        }
    }

    public void setWeightChangedListener(WeightChangedListener paramWeightChangedListener) {
        mWeightChangedListener = paramWeightChangedListener;
    }

    public void setScaleAlwaysRead(){
        alwaysRead = true;
    }

    public static synchronized ScalesSDK getInstance(Context context) {
        // Replaced on every call, even when the instance already exists, so the polling thread
        // checks the foreground state of the latest context.
        mcontext = context;

        if (instance == null) {
            instance = new ScalesSDK();
            // If the first call passes null, no polling thread is ever started, because later
            // calls skip this block.
            if(context != null){
                // Polls once a second, reading only while the app is in the foreground,
                // until always-read mode is switched on
                new Thread(){
                    public void run(){
                        for(;;){
                            try{
                                sleep(1000);
                                if(alwaysRead){
                                    break;
                                }
                                // Passes true while the app is in the foreground; exceptions are
                                // swallowed so the loop keeps running.
                                ReadThread(!OPOUtil.isAPPBackground(mcontext));
                            }catch (Exception e){

                            }
                        }
                    }
                }.start();
            }
        }
        return instance;
    }

    public static synchronized ScalesSDK getInstance(Context context, WeightChangedListener paramWeightChangedListener) {
        // Set before delegating, so it also replaces the listener of an existing instance.
        mWeightChangedListener = paramWeightChangedListener;
        return getInstance(context);
    }

    private static native int Open(String paramString);

    public boolean Open(File paramFile) {
        if (paramFile.canRead()) {
            if (paramFile.canWrite()) {
                int fd = Open(paramFile.getAbsolutePath());
                // A zero result from the native open counts as failure, and auto mode is only set
                // after a nonzero one.
                if (fd == 0) {
                    Log.e(TAG, "native open returns null");
                    return false;
                }
                SetAutoMode();
                return true;
            }
            // Reached when the file is readable but not writable; both failure branches log the
            // same text.
            Log.e(TAG, "OpenFail: device not canRead not canWrite");
            return false;
        }
        Log.e(TAG, "OpenFail: device not canRead not canWrite");
        return false;
    }

    public native int Close();

    public native String GetResult();

    public native String OPOModuleSend(int moduleIndex, int cmd, byte[] data, int dataLen);

    public native int Zero();

    public native int Tare();

    public native int PreTare(int wPreTare);

    public native int ExitTare();

    public WeightInfo getWeihtInfo() {
        return minfo;
    }

    public static native void ReadThread(boolean setAuto);
    private native String ReadResultCache();

    public interface DownLoadProcessChangedListener {
        void OnDownLoadProcessChanged(int ret, int position, int datalen);
    }

    private static DownLoadProcessChangedListener mDownLoadProcessChanged = null;

    // Called from the native library to report download progress
    private static void OnDownLoadProcess(int ret, int position, int datalen) {
        // Progress is dropped unless DownLoadProgram has stored a listener.
        if (mDownLoadProcessChanged != null) {
            mDownLoadProcessChanged.OnDownLoadProcessChanged(ret, position, datalen);
        }
    }

    public int DownLoadProgram(String fileName, DownLoadProcessChangedListener DownLoadProcessChanged) {
        // Stored statically, so each call replaces the listener used for all later progress
        // callbacks.
        mDownLoadProcessChanged = DownLoadProcessChanged;
        return DownloadProgramme(fileName);
    }

    public native  int SetFactoryCallBack(String libCallbackName);

    private native int DownloadProgramme(String sName);

}
