// Stand-in for the host framework's StringUtil.
package de.evbenia.core.utils;

public class StringUtil {

	public static final String CRLF = "\r\n";
}
