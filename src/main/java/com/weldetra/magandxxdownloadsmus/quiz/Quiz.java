/*
 * Groups questions under a quiz id, keeping them in the order they were added to a list the
 * constructor starts empty.
 */
package com.weldetra.magandxxdownloadsmus.quiz;

import java.util.LinkedList;
import java.util.List;

public class Quiz {
	public int id = -1;
	public List<Question> questions;
	
	public Quiz() {
		questions = new LinkedList<Question>();
	}
	
	public void addQuestion(Question q) {
		questions.add(q);
	}
}
