/*
 * End-to-end tests of PreventionWNHandler against PreventionServer on a loopback port.
 * startServerWithGenuineApk hashes the entries as they stand at that moment as the genuine APK and
 * points CommonLibHandler's server address at it. checkApp then writes the app's APK from entries
 * as they stand when it runs. Edits made to entries between the two calls therefore appear as
 * tampering. CommonLibHandler is a single shared instance, so setUp resets the app ID and debug
 * version for every test.
 */
package m.client.library.plugin.prevention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preventionserver.PreventionServer;

@RunWith(RobolectricTestRunner.class)
public class PreventionWNHandlerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CommonLibHandler host = CommonLibHandler.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();
	private final Map<String, String> entries = new TreeMap<String, String>();
	private PreventionServer server;

	@Before
	public void setUp() throws Exception {
		entries.put("classes.dex", "dex");
		entries.put("AndroidManifest.xml", "<manifest/>");
		entries.put("res/layout/main.xml", "<layout/>");
		entries.put("assets/www/index.html", "<html/>");
		host.g_strAppID = "app";
		host.g_debugVersionForPrevention = null;
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private void startServerWithGenuineApk() throws Exception {
		server = new PreventionServer(HostApp.writeApk(folder.newFile("genuine.apk"), entries).getPath(), 0);
		host.g_preventionServer = "http://127.0.0.1:" + server.getPort();
	}

	private HostApp checkApp() throws Exception {
		HostApp.install(context, HostApp.writeApk(folder.newFile("app.apk"), entries).getPath(), "1.0");
		return new HostApp().check(context);
	}

	private void checkWithoutServer(String debugVersion, String status, String message, boolean isValid) throws Exception {
		// Binding port 0 gets a free port, which is closed again at once, so the handler's
		// requests go to a port where nothing is likely to listen.
		try (ServerSocket free = new ServerSocket(0)) {
			host.g_preventionServer = "http://127.0.0.1:" + free.getLocalPort();
		}
		host.g_debugVersionForPrevention = debugVersion;
		HostApp app = checkApp();
		assertEquals("onFail", app.called);
		assertEquals(status, app.status);
		if (message != null) {
			assertEquals(message, app.message);
		}
		assertEquals(isValid, app.isValid);
		// When no server answers, no file list is built, and files arrives as an empty JSON array.
		assertEquals("[]", app.files);
	}

	@Test
	public void genuineApkSucceeds() throws Exception {
		startServerWithGenuineApk();
		HostApp app = checkApp();
		assertEquals("onSuccess", app.called);
		assertEquals("SUCCESS", app.status);
		assertTrue(app.isValid);
	}

	@Test
	public void changedAssetAndResourceAreReported() throws Exception {
		startServerWithGenuineApk();
		// These changes come after the server has hashed the genuine entries, so only the app's
		// APK differs, in one asset and one resource.
		entries.put("assets/www/index.html", "<html>changed</html>");
		entries.put("res/layout/main.xml", "<layout>changed</layout>");

		HostApp app = checkApp();

		assertEquals("onFail", app.called);
		assertEquals("ERROR", app.status);
		assertEquals("RESOURCE PREVENTION CHECK ERROR", app.message);
		assertFalse(app.isValid);
		JSONArray files = new JSONArray(app.files);
		assertEquals(2, files.length());
		// The JSON text escapes "/" as "\/", which is why the expected source strings contain
		// backslashes.
		assertTrue(app.files.contains("\"source\":\"assets\\/www\\/index.html\""));
		assertTrue(app.files.contains("\"source\":\"res\\/layout\\/main.xml\""));
	}

	@Test
	public void noServerFails() throws Exception {
		checkWithoutServer(null, "FAIL", null, false);
	}

	@Test
	public void noServerWithDebugVersionStopsAtTheTokenAsValid() throws Exception {
		// With debug version 1.0 set (install also uses 1.0), the failed token fetch still ends in
		// onFail, but with status SUCCESS and isValid true.
		checkWithoutServer("1.0", "SUCCESS", "EMPTY TOKEN ERROR", true);
	}
}
