/*
 * Sets the shared CommonLibHandler's server address and app ID before installing the APK and
 * starting the check, because the check reads them. It then prints the callback outcome and the
 * root-file result, and asserts nothing.
 */
package m.client.library.plugin.prevention;

import android.content.Context;

import m.client.android.library.core.common.CommonLibHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric: the app, built as the APK given by -Dapk, checks
 * itself against the prevention server at -Dserver, then checks the device for rooting.
 * mvn -q test -Dtest=PreventionExample -Dapk=app.apk -Dserver=http://127.0.0.1:8765
 */
@RunWith(RobolectricTestRunner.class)
public class PreventionExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CommonLibHandler host = CommonLibHandler.getInstance();
		host.g_preventionServer = System.getProperty("server");
		host.g_strAppID = "example";
		HostApp.install(context, System.getProperty("apk"), "1.0");

		// check also returns after its time limit with no callback; called is then still null and
		// prints as "null(status=null, ...)".
		System.out.println("startPreventionFraud: " + new HostApp().check(context));
		System.out.println("isRootingCheck: " + PreventionUtil.isRootingCheck());
	}
}
