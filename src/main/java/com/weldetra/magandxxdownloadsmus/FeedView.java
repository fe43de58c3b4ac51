/*
 * A vertical layout with a fetch button. A click shows the fetch dialog, then a background thread
 * POSTs a small binary request naming the feed URL to AppDisplay.apiUrl. On HTTP 200 the whole
 * response is buffered, its leading int and byte are skipped, and UiReader builds a view from the
 * rest. The result goes back to the UI thread through post. Success, a non-200 status and a caught
 * exception all dismiss the dialog, and each success replaces the previously shown feed view.
 */
package com.weldetra.magandxxdownloadsmus;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FeedView extends LinearLayout {

	private Button mFetchBtn;
	private final String url;
	/**
	 * The last feed view added below the button, kept so a refresh can remove it before adding the
	 * new one; null before the first success.
	 */
	private View oldView = null;
	private final AppDisplay appDisplay;
	
	public FeedView(Context context, String url, AppDisplay appdisplay) {
		super(context);
		this.setOrientation(VERTICAL);
		this.url=url;
		appDisplay = appdisplay; 
		mFetchBtn=new Button(context);
		mFetchBtn.setText(context.getResources().getString(R.string.lbl_fetch));
		mFetchBtn.setOnClickListener(new OnFetchFeedListener());
		addView(mFetchBtn);
	}

	/**
	 * Runs on the UI thread via post: it relabels the button, swaps the old feed view for the new
	 * one, then dismisses the dialog.
	 */
	private void onFetchComplete(View v)
	{
		mFetchBtn.setText(getContext().getResources().getString(R.string.lbl_refresh));
		if (oldView!=null)
			removeView(oldView);
		addView(v);
		oldView=v;
		appDisplay.dismissDialog(AppDisplay.DIALOG_FETCH_FEED_ID);
		invalidate();
	}

	private void onFetchFailed()
	{
		appDisplay.dismissDialog(AppDisplay.DIALOG_FETCH_FEED_ID);
	}
	
	private class OnFetchFeedListener implements OnClickListener, Runnable {

		/**
		 * The dialog is shown before the thread starts, and each click starts another thread.
		 */
		public void onClick(View v) {
			appDisplay.showDialog(AppDisplay.DIALOG_FETCH_FEED_ID);
			Thread t=new Thread(this);
			t.start();
		}

		public void run() {
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(bos);
			// Header
			try {
				// Request bytes: int 0xABCD, int 1, byte 4, the URL as writeUTF (two-byte length
				// then modified UTF-8), and int 0. A 10-character ASCII URL gives 4+4+1+2+10+4 =
				// 25 bytes.
				dos.writeInt(0xABCD);
				dos.writeInt(1);//version
				//TLV
				dos.writeByte(4);
				dos.writeUTF(url);
				//end marker
				dos.writeInt(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] request=bos.toByteArray();
			try {
				URL serverUrl=new URL(AppDisplay.apiUrl);
				HttpURLConnection cnx=(HttpURLConnection)serverUrl.openConnection();
				// Content-Length and fixed-length streaming both use request.length, so the body
				// is sent with an exact, pre-declared size.
				cnx.setRequestProperty("Content-Length", Integer.toString(request.length));
        		cnx.setRequestProperty("Content-Type", "application/binary");
        		// Connecting may take up to 5 seconds; reading the response may take up to 120
        		// seconds.
        		cnx.setConnectTimeout(5000);
        		cnx.setReadTimeout(120000);
        		cnx.setDoOutput(true);
        		cnx.setDoInput(true);
        		cnx.setRequestMethod("POST");
        		cnx.setFixedLengthStreamingMode(request.length);
        		//write request
        		OutputStream os=cnx.getOutputStream();
        		os.write(request);
        		os.flush();
        		os.close();
        		// get response
        		int result=cnx.getResponseCode();
        		if (result==HttpURLConnection.HTTP_OK)
        		{
        			InputStream is=cnx.getInputStream();
    	    		ByteArrayOutputStream baos=new ByteArrayOutputStream();
    	    		int nread;
    	    		byte[] buffer=new byte[1024];
    	    		// The whole body is copied into memory before any parsing starts.
    	    		while ((nread=is.read(buffer))!=-1)
    	    		{
    	    			baos.write(buffer, 0, nread);
    	    		}
    	    		DataInputStream datain=new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
    	    		// skip version and type
    	    		datain.readInt();
    	    		datain.readByte();
    	    		// UiReader gets a fresh, empty MemDataProvider for each response.
    	    		UiReader uiReader=new UiReader(new MemDataProvider());
    	    		final View view=uiReader.readUiData(datain, getContext(), appDisplay);
    	    		// The view is built on this worker thread but attached on the UI thread, since
    	    		// Android views may only be changed there.
    	    		FeedView.this.post(new Runnable() {
						
						public void run() {
							onFetchComplete(view);
						}
					});
        		}
        		else
        		{
        			FeedView.this.post(new Runnable() {
						
						public void run() {
							onFetchFailed();
						}
					});
        		}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including one thrown while UiReader parses, ends here and still
				// dismisses the dialog.
				FeedView.this.post(new Runnable() {
					
					public void run() {
						onFetchFailed();
					}
				});
			}
		}
		
	}
	
}
