/*
 * Unit tests for three PreventionUtil checks. The APK test writes a two-entry zip, installs it
 * through HostApp and compares it with expected hash maps. md5 builds those expected values with
 * PreventionUtil.getHashCode itself, so the expected and computed hashes come from the same
 * hashing code. The rooting test creates one of the listed root files and removes it afterwards.
 * The map comparison test works on maps built in memory and needs no APK.
 */
package m.client.library.plugin.prevention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreventionUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String md5(String text) throws Exception {
		return PreventionUtil.getHashCode(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void checkHashCodeFromApkReportsOnlyAChangedEntry() throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		entries.put("classes.dex", "dex");
		entries.put("assets/www/index.html", "<html/>");
		Context context = RuntimeEnvironment.getApplication();
		HostApp.install(context, HostApp.writeApk(folder.newFile("app.apk"), entries).getPath(), "1.0");

		HashMap<String, String> expected = new HashMap<String, String>();
		expected.put("classes.dex", md5("dex"));
		expected.put("assets/www/index.html", md5("<html/>"));
		// checkHashCodeFromApk returns true when it finds a difference; both entries matching
		// their expected hashes gives false.
		assertFalse(PreventionUtil.checkHashCodeFromApk(context, expected));

		expected.put("assets/www/index.html", md5("<html>changed</html>"));
		// One changed hash out of two is enough to turn the result true.
		assertTrue(PreventionUtil.checkHashCodeFromApk(context, expected));

		expected.put("assets/www/index.html", md5("<html/>"));
		// With index.html matching again, an expected entry that the APK lacks still counts as a
		// difference.
		expected.put("assets/www/removed.js", md5("js"));
		assertTrue(PreventionUtil.checkHashCodeFromApk(context, expected));
	}

	@Test
	public void isRootingCheckFindsASuFile() throws Exception {
		// This assumes that none of the listed root files exist on the machine running the test.
		assertFalse(PreventionUtil.isRootingCheck());

		File su = new File(PreventionUtil.RootFilesPath[1]);
		try {
			su.getParentFile().mkdirs();
			su.createNewFile();
			assertTrue(PreventionUtil.isRootingCheck());
		} finally {
			su.delete();
			// File.delete removes a directory only when it is empty, so these two calls undo
			// directories that mkdirs created and leave non-empty ones in place.
			su.getParentFile().delete();
			su.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void compareHashCodeMapReportsChangedAndMissingEntriesWithServerData() {
		HashMap<String, PreventionData> apk = new HashMap<String, PreventionData>();
		apk.put("res/same.xml", new PreventionData("aaa", "res/same.xml", "res/same.xml"));
		apk.put("res/changed.xml", new PreventionData("bbb", "res/changed.xml", "res/changed.xml"));
		apk.put("res/extra.xml", new PreventionData("ccc", "res/extra.xml", "res/extra.xml"));
		HashMap<String, PreventionData> server = new HashMap<String, PreventionData>();
		server.put("res/same.xml", new PreventionData("aaa", "same.xml", "res/same.xml"));
		server.put("res/changed.xml", new PreventionData("bbb2", "changed.xml", "res/changed.xml"));
		server.put("res/missing.xml", new PreventionData("ddd", "missing.xml", "res/missing.xml"));

		Map<String, PreventionData> result = PreventionUtil.compareHashCodeMap(apk, server);

		// Trace: same.xml has hash aaa on both sides and is dropped, although its names differ, so
		// name is not compared. changed.xml differs (bbb against bbb2), and missing.xml is only on
		// the server; both come back as the server's objects. extra.xml exists only in the APK and
		// is not reported, which gives 2.
		assertEquals(2, result.size());
		assertEquals(server.get("res/changed.xml"), result.get("res/changed.xml"));
		assertEquals(server.get("res/missing.xml"), result.get("res/missing.xml"));
	}
}
