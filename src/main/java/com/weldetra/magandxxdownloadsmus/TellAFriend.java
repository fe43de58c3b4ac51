/*
 * Lets the user send an SMS invite to a phone number that is typed or picked from contacts. A
 * picked contact is loaded in a background AsyncTask and its number is written into the edit
 * field. Sending shows a non-cancelable spinner and passes the message to SmsManager with a
 * PendingIntent that broadcasts SMS_SENT. A receiver registered in onCreate then shows a success
 * or error toast and cancels the spinner, and onDestroy unregisters that receiver.
 */
package com.weldetra.magandxxdownloadsmus;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

public class TellAFriend extends Activity {

	/**
	 * onActivityResult matches this code to recognize the contact picker's result.
	 */
	private static final int PICK_CONTACT_REQUEST = 1;  // The request code
	/**
	 * Dialog id for the sending spinner; it shares the value 1 with the request code, but dialog
	 * ids and request codes are separate namespaces.
	 */
	private static final int DIALOG_ID_PROGRESS = 1;

	/**
	 * Set by onCreateDialog; null until the spinner is first created.
	 */
	private ProgressDialog progressDialog;
	private BroadcastReceiver sentReceiver;

	private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
    private EditText phoneEdit;

    /**
     * The receiver is registered before super.onCreate so a sent-status broadcast is caught while
     * the activity runs; it is unregistered in onDestroy.
     */
    protected void onCreate(Bundle savedInstanceState) {
		//---when the SMS has been sent---
		 String SENT = "SMS_SENT";
		// The PendingIntent sends a broadcast with action SMS_SENT, which the receiver registered
		// just below catches.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
		                new Intent(SENT), 0);
		registerReceiver(sentReceiver=new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent) {
                // The result code carries the outcome of the send. Only RESULT_OK counts as
                // success; every other code shows the error toast.
                switch (getResultCode())
                {
                        case Activity.RESULT_OK:
                                Toast.makeText(getBaseContext(),
                                        getResources().getString(R.string.msg_smssent), 
                                        Toast.LENGTH_SHORT).show();
                        break;
                        default:
                                Toast.makeText(getBaseContext(), 
                                		getResources().getString(R.string.msg_smserror), 
                                		Toast.LENGTH_SHORT).show();
                        break;
                } 
                // A send result may arrive before this activity showed its progress dialog.
                if (progressDialog!=null)
                        progressDialog.cancel();
        }
		}, new IntentFilter(SENT));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tellafriend);
		phoneEdit=(EditText) findViewById(R.id.inviteedit);
		Button sendBtn=(Button) findViewById(R.id.invitebtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {	
			
			public void onClick(View v) 
			{
				String phone = phoneEdit.getText().toString();
				// The radio refuses an empty number, so nothing is sent and the error is shown.
				if (phone.length()==0)
				{
					Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_smserror), Toast.LENGTH_SHORT).show();
					return;
				}
				showDialog(DIALOG_ID_PROGRESS);
				// The message is the invite text, a space, then mobileUrl + "/inva/" + appid. Text
				// "Join", base "B" and id "42" give "Join B/inva/42".
				String msg = getResources().getString(R.string.sms_inv_text) + " " + AppDisplay.mobileUrl + "/inva/" + getResources().getString(R.string.appid);
				 SmsManager sms = SmsManager.getDefault();
		            // A null service center uses the default one. No delivery intent is passed, so
		            // only the sent result is reported, not receipt.
		            sms.sendTextMessage(phone, null, msg, sentPI, null);
			}
		});
		ImageButton pickBtn=(ImageButton) findViewById(R.id.pickbtn);
		pickBtn.setOnClickListener(new View.OnClickListener(){

			
			public void onClick(View v) {
				pickContact();
				
			}
		});
	}

	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; without it the registered receiver would
		// outlive the activity.
		unregisterReceiver(sentReceiver);
		super.onDestroy();
	}

	protected void pickContact() {
		// The picker's answer comes back to onActivityResult under PICK_CONTACT_REQUEST.
		startActivityForResult(mContactAccessor.getPickContactIntent(),PICK_CONTACT_REQUEST);		

	}
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (requestCode == PICK_CONTACT_REQUEST) {
	            // A canceled pick, or any result other than RESULT_OK, leaves the phone field
	            // unchanged.
	            if (resultCode == RESULT_OK) {
	                loadContactInfo(data.getData());
	            }
	        }
	    }
	    private void loadContactInfo(Uri contactUri) {

	        // load the contact off the UI thread
	        AsyncTask<Uri, Void, ContactInfo> task = new AsyncTask<Uri, Void, ContactInfo>() {

	            @Override
	            protected ContactInfo doInBackground(Uri... uris) {
	                // The content-resolver query runs off the UI thread, and onPostExecute runs
	                // back on the UI thread to update the field.
	                return mContactAccessor.loadContact(getContentResolver(), uris[0]);
	            }

	            @Override
	            protected void onPostExecute(ContactInfo result) {
	                bindView(result);
	            }
	        };

	        task.execute(contactUri);
	    }
	    protected void bindView(ContactInfo contactInfo) {
	    	// Only the phone number is used; the display name is not shown.
	    	phoneEdit.setText(contactInfo.getPhoneNumber());
	    }
	    protected Dialog onCreateDialog(int id) {
	        if (id==DIALOG_ID_PROGRESS)
	        {
		        progressDialog = new ProgressDialog(this);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setMessage(getResources().getString(R.string.msg_smssending));
		        // Not cancelable, so the spinner stays until the SMS_SENT receiver cancels it.
		        progressDialog.setCancelable(false);
		        return progressDialog;
	        }
	        else 
	        {
	        	// Other ids fall back to Activity's default handling.
	        	return super.onCreateDialog(id);
	        }
	    }
	        
}
