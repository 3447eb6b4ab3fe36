/*
 * Holds only TAG, which is the class's simple name, "WNInterfacePrevention".
 */
package m.client.library.plugin.prevention;

public class WNInterfacePrevention {
	public static final String TAG = WNInterfacePrevention.class.getSimpleName();
}
