package com.lorverio.android.io;

import java.io.File;

/**
 * Deletes a file when run, for a background executor.
 *
 */
public class DeleteFile implements Runnable {

	/** File to delete. */
	private File file;

	/**
	 * @param file file to delete; a missing file is left alone
	 */
	public DeleteFile(File file) {
		this.file = file;
	}

	/** {@inheritDoc} */
	public void run() {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

}
