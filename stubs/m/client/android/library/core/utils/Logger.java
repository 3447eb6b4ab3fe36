// Stand-in for the host app framework's Logger (m.client.android.library.core): logs to android.util.Log.
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {
	public static void i(String msg) {
		Log.i("Logger", msg);
	}
}
