package com.lorverio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 *
 */
public class FileUtil {

	/**
	 * Copy a file; the source is kept.
	 * @param source file to copy
	 * @param dest target file
	 * @param bufferSize copy buffer size in bytes
	 * @param overwrite replace dest when it exists; when false an existing dest is an error
	 * @throws IOException on a failed copy, or dest exists and overwrite is false
	 */
	public static void copyFile(File source, File dest, int bufferSize, boolean overwrite) throws IOException {
		if (dest.exists() && !overwrite) {
			throw new IOException(dest + " exists");
		}
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[bufferSize];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

}
