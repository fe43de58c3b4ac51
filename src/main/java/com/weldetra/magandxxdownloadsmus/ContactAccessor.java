package com.weldetra.magandxxdownloadsmus;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a phone contact through the contacts app and reads the picked one back.
 */
public class ContactAccessor {

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			sInstance = new ContactAccessor();
		}
		return sInstance;
	}

	/**
	 * The picker lists phone numbers, so the Uri it returns points at one number.
	 */
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
	}

	/**
	 * Reads the name and number of the row the Uri points at. With no cursor or no row, the
	 * returned ContactInfo keeps both fields unset.
	 */
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		Cursor cursor = contentResolver.query(contactUri,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					// Column indexes follow the projection order: 0 is the display name, 1 the
					// number.
					contactInfo.setDisplayName(cursor.getString(0));
					contactInfo.setPhoneNumber(cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return contactInfo;
	}
}
