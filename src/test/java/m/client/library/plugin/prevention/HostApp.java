/*
 * Plays the host app in the Robolectric tests. writeApk builds the zip, and install makes the
 * shadow package manager report that zip as the app's sourceDir. check then hands this object to
 * PreventionWNHandler as its callback. Whichever callback fires records what it was given and sets
 * called last, and the poll loop in check ends once called is non-null. Call install before check.
 * Use a fresh HostApp for each check, because called is never reset and a second check would
 * return at once.
 */
package m.client.library.plugin.prevention;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host app's part, for the tests and the example: its APK, and a callback that keeps what it is told. */
public class HostApp implements PreventionWNHandler.FraudPreventionInterface {
	public String called;
	public String status;
	public String message;
	public boolean isValid;
	public String files;

	/** Writes a zip of entry name to text. */
	public static File writeApk(File file, Map<String, String> entries) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(entry.getKey()));
				out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** Points the app's code path and version name at an APK. */
	public static void install(Context context, String apkPath, String versionName) {
		// This edits the package info the shadow package manager keeps for this app, so the
		// handler later reads the new version name and APK path.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = versionName;
		info.applicationInfo.sourceDir = apkPath;
	}

	/** Runs the integrity check and waits, at most a minute, for its callback. */
	public HostApp check(Context context) throws InterruptedException {
		PreventionWNHandler.getInstance().startPreventionFraud(context, this);
		// Each round sleeps 100 ms and idles the main looper. This lets anything the handler posts
		// to the main thread run while the test thread waits; under Robolectric it would not run
		// otherwise.
		for (int i = 0; i < 600 && called == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	@Override
	public void onSuccess(String status, boolean isValid) {
		this.status = status;
		this.isValid = isValid;
		called = "onSuccess";
	}

	@Override
	public void onFail(String status, String message, boolean isValid, String files) {
		this.status = status;
		this.message = message;
		this.isValid = isValid;
		this.files = files;
		called = "onFail";
	}

	@Override
	public String toString() {
		// The message and files are printed only when a message was given, as happens in onFail.
		return called + "(status=" + status + ", isValid=" + isValid
				+ (message == null ? "" : ", message=" + message + ", files=" + files) + ")";
	}
}
