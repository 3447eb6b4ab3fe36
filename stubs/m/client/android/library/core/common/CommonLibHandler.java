// Stand-in for the host app framework's CommonLibHandler (m.client.android.library.core),
// which can't be had: one instance holding the settings that the host app sets.
package m.client.android.library.core.common;

public class CommonLibHandler {
	private static final CommonLibHandler instance = new CommonLibHandler();

	public String g_preventionServer;
	public String g_strAppSystemName;
	public String g_strPhoneNumber;
	public String g_strDeviceID;
	public String g_strAppID;
	public String g_debugVersionForPrevention;
	public String g_debugHashForPrevention;

	public static CommonLibHandler getInstance() {
		return instance;
	}
}
