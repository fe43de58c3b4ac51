/*
 * One answer option: its id, its text and the radio button or check box that shows it.
 */
package com.weldetra.magandxxdownloadsmus.quiz;

import android.widget.CheckBox;
import android.widget.RadioButton;

public class Choice {
	public int id;
	public String text;
	public RadioButton radio;
	public CheckBox checkbox;
}
