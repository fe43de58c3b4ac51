/*
 * Holds one contact's display name and phone number, both null until set; TellAFriend copies the
 * phone number into its invite field.
 */
package com.weldetra.magandxxdownloadsmus;

public class ContactInfo {

	private String mDisplayName;
	private String mPhoneNumber;

    public void setDisplayName(String name) {
        this.mDisplayName = name;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPhoneNumber(String number) {
        this.mPhoneNumber = number;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

}
