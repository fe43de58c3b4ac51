package com.weldetra.magandxxdownloadsmus;

import java.io.InputStream;

/**
 * Source of named file contents used to build views.
 */
public interface FileDataProvider {

	/**
	 * Returns null when there is no file with that name.
	 */
	public InputStream getFileAsStream(String name);

	/**
	 * Save the file into the View Data storage.
	 * 
	 * @param name
	 *            name of the file
	 * @param content
	 *            content of the file
	 */
	public void inject(String name, byte[] content);

}
