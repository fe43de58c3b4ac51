/*
 * Reads named entries from a zip archive held in one of two ways: as bytes copied from a stream,
 * or as a ZipFile opened from the app's private files directory. getFileAsStream uses the bytes
 * when they are set, scanning the archive from the start on each call and returning a copy of the
 * matching entry, or null. Otherwise it looks the entry up in the ZipFile. Neither mode supports
 * inject.
 */
package com.weldetra.magandxxdownloadsmus;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipFileDataProvider implements FileDataProvider {

	/**
	 * Only the path constructor sets zipFile, and only the stream constructor sets bytes.
	 */
	ZipFile zipFile=null;
	byte[] bytes=null;
	
	public ZipFileDataProvider(InputStream inputStream)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		byte[] buffer=new byte[1024];
		int n;
		try {
			// Copies the whole stream into memory; the stream is not closed here.
			while ((n=inputStream.read(buffer))>0)
			{
				baos.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		bytes=baos.toByteArray();
	}
	public ZipFileDataProvider(String path, Context context)
	{
		try {
			// If opening fails, zipFile stays null and every lookup returns null.
			zipFile=new ZipFile(context.getFileStreamPath(path));
		} catch (ZipException e) {
			Log.d("ZIPFILE", "Could not open", e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("ZIPFILE", "Could not open", e);
			e.printStackTrace();
		}
	}
	public InputStream getFileAsStream(String name) {
		try {
			if (bytes!=null)
			{
				ZipInputStream zip=new ZipInputStream(new ByteArrayInputStream(bytes));
				ZipEntry ze=null;
				// A linear scan: the first entry whose name matches exactly is returned.
				while ((ze=zip.getNextEntry())!=null)
				{
					if (ze.getName().equals(name))
					{
						// A size of -1 means the entry header does not record the size, so the
						// data is read to the end of the entry into a growing buffer.
						if (ze.getSize()==-1)
						{
							ByteArrayOutputStream baos=new ByteArrayOutputStream();
							byte[] buffer=new byte[1024];
							int n;
							while ((n=zip.read(buffer))!=-1)
							{
								baos.write(buffer, 0, n);
							}
							return new ByteArrayInputStream(baos.toByteArray());
						}
						else
						{

							// With a known size, a buffer of exactly that length is filled.
							byte[] buffer=new byte[(int)ze.getSize()];
							// read() may return fewer bytes than asked for
							int off=0;
							int n;
							while (off<buffer.length && (n=zip.read(buffer, off, buffer.length-off))!=-1)
							{
								off+=n;
							}
							return new ByteArrayInputStream(buffer);
						}
					}
				}
				// No entry in the archive matched the name.
				return null;
			}
			else if (zipFile!=null)
			{
				ZipEntry ze=zipFile.getEntry(name);
				if (ze!=null)
					return zipFile.getInputStream(ze);
			}
		} catch (IOException e) {
			// An IOException during the lookup is printed and null is returned.
			e.printStackTrace();
		}	
		return null;
	}

	public void inject(String name, byte[] content) {
		throw new UnsupportedOperationException("ZipFileDataProvider does not support injection");
	}

}
