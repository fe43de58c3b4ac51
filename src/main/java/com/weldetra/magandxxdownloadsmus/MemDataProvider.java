/*
 * Keeps files in memory. inject stores bytes under a name and replaces any earlier entry.
 * getFileAsStream returns a fresh stream over those bytes, or null when the name is absent.
 */
package com.weldetra.magandxxdownloadsmus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MemDataProvider implements FileDataProvider {

	private Map<String, byte[]> fileMap = new HashMap<String, byte[]>();

	public InputStream getFileAsStream(String name) {
		byte[] data = fileMap.get(name);
		return (data == null) ? null : new ByteArrayInputStream(data);
	}

	public void inject(String name, byte[] content) {
		fileMap.put(name, content);
	}
	
	
	/**
	 * Returns the live map, so changes made through it are seen by getFileAsStream.
	 */
	public Map<String, byte[]> getFileMap() {
		return fileMap;
	}


	
}
