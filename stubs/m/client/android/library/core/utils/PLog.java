// Stand-in for the host app framework's PLog (m.client.android.library.core): logs to android.util.Log.
package m.client.android.library.core.utils;

import android.util.Log;

public class PLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void printTrace(Exception e) {
		Log.e("PLog", Log.getStackTraceString(e));
	}
}
