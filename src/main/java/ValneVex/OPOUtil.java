/*
 * Sends debug log lines under one tag and tells whether the app's own process is outside the
 * foreground, found by matching the package name among the running processes.
 */
package ValneVex;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class OPOUtil {
	private static final String TAG = "OPOUtil";

	public static void WriteLog(String msg)
	{
		Log.d(TAG, msg);
	}

	// true when the app's own process is not in the foreground
	public static boolean isAPPBackground(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null process list, or one with no entry for this package, falls through to true, so an
		// unknown state counts as background.
		if (processes != null)
		{
			for (ActivityManager.RunningAppProcessInfo info : processes)
			{
				if (info.processName.equals(context.getPackageName()))
				{
					// Any importance other than foreground counts as background, so a visible but
					// unfocused process also returns true.
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return true;
	}
}
