// Stand-in for the host app framework's AESUtil (m.client.android.library.core): AES under the
// stand-in's own fixed key, so that the same text always gives the same hex, which the
// prevention server stand-in checks.
package m.client.android.library.core.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	private static final byte[] KEY = "stand-in-aes-key".getBytes(StandardCharsets.UTF_8);

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
