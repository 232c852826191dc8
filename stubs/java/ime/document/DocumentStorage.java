package ime.document;

import java.io.File;

/**
 * Stand-in for the platform's document storage: files under one root folder, by default
 * stubs/data, or the system property ime.storage.
 */
public class DocumentStorage {

	public static String getRoot() {
		return new File(System.getProperty("ime.storage", "stubs/data")).getAbsolutePath();
	}

	public static String getAbsolutePath(String base, String path) {
		return new File(new File(getRoot(), base), path).getPath();
	}
}
