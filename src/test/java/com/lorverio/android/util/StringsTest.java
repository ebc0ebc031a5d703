/*
 * Checks Strings.getSizeString under Locale.US, setting back the JVM-wide default locale in
 * finally. 1023 stays in bytes, 1024 steps to KB, 1536 is 1.5 KB, and 21285683 / 1048576 ≈ 20.2996
 * gives "20.3 MB".
 */
package com.lorverio.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class StringsTest {

	@Test
	public void sizeStringsStepUpAtEach1024() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			assertEquals("1023 B", Strings.getSizeString(1023));
			assertEquals("1 KB", Strings.getSizeString(1024));
			assertEquals("1.5 KB", Strings.getSizeString(1536));
			assertEquals("20.3 MB", Strings.getSizeString(21285683));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
