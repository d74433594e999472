/*
 * Tests the search screen MainActivity through app().as, the whole dictionary, and app().ares, the
 * results its list shows. Queries go in through editText1 and button1. Results are awaited with
 * waitFor, while rejected input is checked straight after the click. The expected lists come from
 * as through Article.getLetter, so they are lower-case first letters, matched as the app groups
 * them.
 */
package com.dranefen.fenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Titles of every entry under the letter, in dictionary order.
	 */
	private static List<String> titlesUnder(String letter) {
		List<String> l = new ArrayList<String>();
		for (Article a : app().as)
			if (a.getLetter().equals(letter))
				l.add(a.getTitle());
		return l;
	}

	private static List<String> listed() {
		List<String> l = new ArrayList<String>();
		for (Article a : app().ares)
			l.add(a.getTitle());
		return l;
	}

	private static void search(MainActivity ma, String query) {
		((EditText) ma.findViewById(R.id.editText1)).setText(query);
		ma.findViewById(R.id.button1).performClick();
	}

	@Test
	public void startListsLetterAAndShowsTheNoticeOnce() throws Exception {
		MainActivity ma = start();
		assertTrue(app().as.size() > 50);
		waitFor(() -> listed().equals(titlesUnder("а")));
		assertTrue(listed().contains("Атас"));
		assertEquals(listed().size(), ma.lv.getAdapter().getCount());
		// Only the first start shows the notice and clears FIRST; the second start below shows no
		// toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Новое в этой версии"));
		assertFalse(app().sp.getBoolean("FIRST", true));
		// The "---" default tells a stored name from a missing one; the stored name is app().name.
		String name = app().sp.getString("NAMEz", "---");
		assertNotEquals("---", name);
		assertEquals(name, app().name);

		ShadowToast.reset();
		start();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void searchByOneLetter() throws Exception {
		MainActivity ma = start();
		// "К" lists the entries under "к", so the letter is matched regardless of case.
		search(ma, "К");
		waitFor(() -> listed().equals(titlesUnder("к")));
		assertTrue(listed().contains("Ксива"));

		search(ma, "ъ");
		// A letter with no words gives a toast and leaves the previous list in place.
		waitFor(() -> "Слов, начинающихся с \"ъ\" не найдено".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(titlesUnder("к"), listed());

		// A digit is refused at once, with no search.
		search(ma, "5");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Введите букву или слово"));
	}

	@Test
	public void searchByWordMarksTheMatchInRed() throws Exception {
		MainActivity ma = start();
		search(ma, "Надзирател");
		waitFor(() -> listed().size() == 2);
		assertTrue(listed().containsAll(Arrays.asList("вертухай", "дубак")));
		// Each result's text has a red span over the matched part, here in lower case.
		for (Article a : app().ares) {
			Spanned s = a.getSptext();
			ForegroundColorSpan red = s.getSpans(0, s.length(), ForegroundColorSpan.class)[0];
			assertEquals(Color.RED, red.getForegroundColor());
			assertEquals("надзирател", s.subSequence(s.getSpanStart(red), s.getSpanEnd(red)).toString());
		}

		search(ma, "ксив");
		// When the word matches a title, the title is spanned too; waiting for sptitle makes sure
		// it has been built.
		waitFor(() -> app().ares.size() == 1 && app().ares.get(0).getSptitle() != null);
		assertEquals("ксива", app().ares.get(0).getSptitle().toString());

		search(ma, "абракадабра");
		waitFor(() -> "Понятий с выражением \"абракадабра\" не найдено".equals(ShadowToast.getTextOfLatestToast()));
		// A search with no match keeps the previous single result.
		assertEquals(1, app().ares.size());

		// Two letters are too short for a word search.
		search(ma, "аб");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Слово для поиска должно быть как минимум из трех"));
	}

	@Test
	public void menuOpensTextsAndQuiz() {
		MainActivity ma = start();
		RoboMenu menu = new RoboMenu(ma);
		ma.onCreateOptionsMenu(menu);
		assertEquals(BlogActivity.class.getName(), open(ma, menu, "Тексты"));
		assertEquals(VActivity.class.getName(), open(ma, menu, "Викторина"));
	}

	/**
	 * Selects the item with that title and returns the class name of the activity it started.
	 */
	private static String open(MainActivity ma, RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(title))
				ma.onOptionsItemSelected(item);
		}
		// Robolectric records the started intent instead of launching it.
		Intent started = shadowOf(ma).getNextStartedActivity();
		return started.getComponent().getClassName();
	}
}
