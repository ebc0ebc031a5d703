package com.lorverio.android.util;

import java.text.DecimalFormat;

/**
 * String helpers.
 *
 */
public class Strings {

	/** Soundex digit for each letter a to z; '0' letters (vowels, h, w, y) are not coded. */
	private static final String SOUNDEX = "01230120022455012623010202";

	/**
	 * Test for a null, empty or whitespace-only string.
	 * @param s string
	 * @return true if there is no text
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Default for a missing value.
	 * @param s string
	 * @param defaultValue returned when isNull(s) holds
	 * @return s or the default
	 */
	public static String ifNull(String s, String defaultValue) {
		return isNull(s) ? defaultValue : s;
	}

	/**
	 * Human readable byte count, for example "512 B", "1.5 KB", "20.3 MB".
	 * @param bytes byte count
	 * @return size text
	 */
	public static String getSizeString(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat(unit == 0 ? "0" : "0.#").format(size) + " " + units[unit];
	}

	/**
	 * Make a name safe for the file system: every character other than a letter, a digit, '.', '-',
	 * '_', '(' or ')' becomes '_'.
	 * @param name file or folder name, null gives ""
	 * @param allowSpaces keep spaces (folder names shown to the user) instead of replacing them
	 * @return safe name
	 */
	public static String safeName(String name, boolean allowSpaces) {
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			for (char c : name.trim().toCharArray()) {
				boolean ok = Character.isLetterOrDigit(c) || ".-_()".indexOf(c) != -1 || allowSpaces && c == ' ';
				sb.append(ok ? c : '_');
			}
		}
		return sb.toString();
	}

	/**
	 * File name of a URL or path, without its query or fragment.
	 * @param url URL or path
	 * @param fullPath name built from the whole path ('/' becomes '_') rather than its last part,
	 *            so URLs that end alike ("/12/4.jpg", "/13/4.jpg") give different names
	 * @param defaultExtension appended (as given, e.g. ".jpg") when the name has no extension; may be null
	 * @return safe file name
	 */
	public static String getFileName(String url, boolean fullPath, String defaultExtension) {
		String path = String.valueOf(url);
		int i = path.indexOf("://");
		if (i != -1) {
			// drop the scheme and the host
			int slash = path.indexOf('/', i + 3);
			path = (slash == -1) ? "" : path.substring(slash);
		}
		i = path.indexOf('?');
		if (i != -1) {
			path = path.substring(0, i);
		}
		i = path.indexOf('#');
		if (i != -1) {
			path = path.substring(0, i);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		String name = fullPath ? path.replace('/', '_') : path.substring(path.lastIndexOf('/') + 1);
		if (defaultExtension != null && path.substring(path.lastIndexOf('/') + 1).indexOf('.') == -1) {
			name += defaultExtension;
		}
		return safeName(name, false);
	}

	/**
	 * File name of a URL: its last path part.
	 * @param url URL or path
	 * @param defaultExtension appended when the name has no extension
	 * @return safe file name
	 */
	public static String getFileName(String url, String defaultExtension) {
		return getFileName(url, false, defaultExtension);
	}

	/**
	 * American Soundex code: the first letter and three digits, for example "R163" for "Robert".
	 * @param s word, non-letters are skipped
	 * @return code, or "" when s has no letters
	 */
	public static String getSoundexCode(String s) {
		StringBuilder sb = new StringBuilder();
		char last = 0;
		for (char c : s.toUpperCase().toCharArray()) {
			if (c < 'A' || c > 'Z') {
				continue;
			}
			char code = SOUNDEX.charAt(c - 'A');
			if (sb.length() == 0) {
				sb.append(c);
			} else if (code != '0' && code != last) {
				sb.append(code);
			}
			// h and w don't separate letters with the same code; vowels do
			if (c != 'H' && c != 'W') {
				last = code;
			}
			if (sb.length() == 4) {
				break;
			}
		}
		while (sb.length() > 0 && sb.length() < 4) {
			sb.append('0');
		}
		return sb.toString();
	}

}
