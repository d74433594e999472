/*
 * Plays the quiz screen VActivity. meaningQuestion answers the first button and presses next until
 * a «Что означает» question comes, and rightMeaning finds its answer by matching the question
 * against each entry's lower-case title. The test then checks the question text after a right
 * answer and after a wrong one.
 */
package com.dranefen.fenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VActivityTest extends AppTest {
	private VActivity va;
	private TextView question;
	private Button next;
	private final Button[] answers = new Button[4];

	/** The meaning of the word a «Что означает» question asks for, else null. */
	private String rightMeaning() {
		String q = question.getText().toString();
		// Other kinds of question have no meaning to find.
		if (!q.startsWith("Что означает \n"))
			return null;
		for (Article a : app().as)
			if (q.equals("Что означает \n" + a.getTitle().toLowerCase() + "?"))
				return a.getText().toLowerCase();
		// A question that names no known word fails the test.
		throw new AssertionError(q);
	}

	/** Answers and moves on until a «Что означает» question comes; returns its answer's button. */
	private int meaningQuestion() {
		while (rightMeaning() == null) {
			answers[0].performClick();
			animate();
			next.performClick();
			animate();
			// After next, the answers are enabled again and next is disabled.
			assertTrue(answers[0].isEnabled());
			assertFalse(next.isEnabled());
		}
		Set<String> texts = new HashSet<String>();
		int right = -1;
		for (int i = 0; i < 4; i++) {
			texts.add(answers[i].getText().toString());
			if (answers[i].getText().toString().equals(rightMeaning()))
				right = i;
		}
		// The four answers differ; if none matches, right stays -1.
		assertEquals(4, texts.size());
		return right;
	}

	@Test
	public void rightAndWrongAnswersThenNextQuestion() {
		va = Robolectric.buildActivity(VActivity.class).setup().get();
		question = (TextView) va.findViewById(R.id.tvvict_quest);
		next = (Button) va.findViewById(R.id.conbutton);
		int[] ids = { R.id.vbutton1, R.id.vbutton2, R.id.vbutton3, R.id.vbutton4 };
		for (int i = 0; i < 4; i++)
			answers[i] = (Button) va.findViewById(ids[i]);

		answers[meaningQuestion()].performClick();
		animate();
		assertEquals("Верно", question.getText().toString());
		assertTrue(next.isEnabled());

		next.performClick();
		animate();
		int right = meaningQuestion();
		String meaning = rightMeaning();
		// (right + 1) % 4 always picks another button: right 3 gives 0.
		answers[(right + 1) % 4].performClick();
		animate();
		assertEquals("Неверно. Правильный ответ: " + meaning, question.getText().toString());
	}
}
