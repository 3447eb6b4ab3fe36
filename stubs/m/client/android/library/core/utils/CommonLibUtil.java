// Stand-in for the host app framework's CommonLibUtil (m.client.android.library.core):
// the app's variable store, kept in memory.
package m.client.android.library.core.utils;

import java.util.HashMap;
import java.util.Map;

public class CommonLibUtil {
	private static final Map<String, String> variables = new HashMap<String, String>();

	public static synchronized String getVariable(String name, boolean isGlobal) {
		return variables.get(name);
	}

	public static synchronized void setVariable(String name, String value, boolean isGlobal) {
		variables.put(name, value);
	}
}
