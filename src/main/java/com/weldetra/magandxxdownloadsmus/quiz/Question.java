/*
 * Holds one quiz question and reads its answer from whichever widget is set: the edit field first,
 * then the radio group, else the check boxes of its choices.
 */
package com.weldetra.magandxxdownloadsmus.quiz;

import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class Question {
	/**
	 * Type codes kept in the type field; both methods below pick a branch by which widget is
	 * non-null, not by these codes.
	 */
	public final static byte TYPE_TEXT = 1;
	public final static byte TYPE_EMAIL = 2;
	public final static byte TYPE_PHONE = 3;
	public final static byte TYPE_NUMERIC = 4;
	public final static byte TYPE_SINGLE = 5;
	public final static byte TYPE_MULTI = 6;
	
	public int id = -1;
	public String text;
	public byte type;
	public EditText edit;
	public RadioGroup radioGroup;
	public List<Choice> choices;
	
	public String getValue() {
		if (edit != null) {
			return edit.getEditableText().toString();
		} else if (radioGroup != null) {
			return "radio button with id " + radioGroup.getCheckedRadioButtonId();
		} else {
			return "choice";
		}
	}
	
	public void serializeValue(DataOutputStream dos) throws IOException {
		if (edit != null) {
			dos.writeUTF(edit.getEditableText().toString());
		} else if (radioGroup != null) {
			dos.writeInt(radioGroup.getCheckedRadioButtonId());
		} else {
			// multi-choice, write the number of checked choices followed by their ids
			
			// get number of checked boxes
			int num = 0;
			// Reached when neither edit nor radioGroup is set, so choices and each checkbox must
			// be non-null here.
			for (Choice c : choices) {
				if (c.checkbox.isChecked()) {
					num++;
				}
			}
			// The count goes before the ids so a reader knows how many ints follow.
			dos.writeByte(num);
			
			// now write ids of checked boxes
			for (Choice c : choices) {
				if (c.checkbox.isChecked()) {
					dos.writeInt(c.id);
				}
			}	
		}
	}
}
