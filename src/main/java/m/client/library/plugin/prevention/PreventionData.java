/*
 * Keeps a file's hash, name and path in final fields set once by the constructor; the tests key
 * maps of these by entry path.
 */
package m.client.library.plugin.prevention;

public class PreventionData {
	private final String hash;
	private final String name;
	private final String path;

	public PreventionData(String hash, String name, String path) {
		this.hash = hash;
		this.name = name;
		this.path = path;
	}

	public String getHash() {
		return hash;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
