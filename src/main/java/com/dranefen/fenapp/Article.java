package com.dranefen.fenapp;

import android.text.Spanned;

import java.io.Serializable;

/**
 * One dictionary entry: a slang word and its meaning. App reads entries back from the raw data
 * with ObjectInputStream. The highlighted forms are built by MainActivity.format for display and
 * are not serialised.
 */
public class Article implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String text;
	private transient Spanned sptitle;
	private transient Spanned sptext;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The lower-case first letter of the word, which the entry is listed under. */
	public String getLetter() {
		return title.substring(0, 1).toLowerCase();
	}

	public Spanned getSptitle() {
		return sptitle;
	}

	public void setSptitle(Spanned sptitle) {
		this.sptitle = sptitle;
	}

	public Spanned getSptext() {
		return sptext;
	}

	public void setSptext(Spanned sptext) {
		this.sptext = sptext;
	}
}
