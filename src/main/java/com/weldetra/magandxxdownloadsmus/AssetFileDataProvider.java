/*
 * Serves named files from the app's bundled assets through the FileDataProvider interface. It only
 * reads, because inject always throws.
 */
package com.weldetra.magandxxdownloadsmus;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetFileDataProvider implements FileDataProvider {

	private AssetManager assets;
	
	public AssetFileDataProvider(AssetManager assets)
	{
		this.assets = assets;
	}
	public InputStream getFileAsStream(String name) {
	    InputStream istr=null;
		try {
			// If the asset cannot be opened, the IOException is printed and null is returned, so
			// callers must check for null.
			istr = assets.open(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return istr;
	}
	
	
	public void inject(String name, byte[] content) {
		throw new UnsupportedOperationException("AssetFileDataProvider does not support injection");
	}

}
