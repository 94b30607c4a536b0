// Stand-in for the host framework's FileUtil.
package de.evbenia.core.utils;

public class FileUtil {

	/** @return the name without its folders */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
