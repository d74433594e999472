/*
 * Searches App's article list and shows the matches in a list backed by App's ares collection. A
 * one-letter query lists every article under that letter, and a query of three or more characters
 * starts a Searcher thread over article text and titles. Worker threads never touch views; they
 * post clear, add and toast messages to handler, which runs on the main thread. The activity also
 * runs an optional banner ad, an update-install dialog and one-time notices, and registers itself
 * in App while started.
 */
package com.dranefen.fenapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.regex.Pattern;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

@SuppressLint("HandlerLeak")
public class MainActivity extends Activity implements AdListener {
	AdView adView;
	LinearLayout adLayout;
	Searcher sr;
	InputMethodManager imm;
	ListView lv;
	FAdapter adapter;
	EditText edittext;
	/**
	 * Runs on the main thread; M_CLEAR empties ares and M_ADD appends an Article, each followed by
	 * an adapter refresh so the list redraws, and other codes are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
				switch (msg.what) {
					case M_CLEAR:
						App.getInstance().ares.clear();
						adapter.notifyDataSetChanged();
					break;
					case M_ADD:
						App.getInstance().ares.add((Article)msg.obj);
						adapter.notifyDataSetChanged();
					break;
					case M_TOAST:
						show((String)msg.obj);
					break;
				}
		}
	};
	public static final int M_CLEAR = 1;
	public static final int M_ADD = 2;
	public static final int M_TOAST = 3;
	public void initAds() {
		if (!App.getInstance().hasAds) {
			adLayout.setVisibility(View.GONE);
			return;
		}
		// adsShow stops a second banner from being created while one is active; any earlier AdView
		// is detached from its listener and the layout before the new one is added.
		if (!App.getInstance().adsShow) {
			App.getInstance().adsShow = true;
		if (adView != null) {
			adView.setAdListener(null);
			adLayout.removeView(adView);
		}
		adView = new AdView(this, AdSize.BANNER, "ADMOB_PUBLISHER_ID");
		adView.setAdListener(this);
		adLayout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adRequest.setTesting(false);
		adView.loadAd(adRequest);
		}
	}
	@Override
	public void onDismissScreen(Ad arg0) {
		// After a full-screen ad is dismissed, hasAds is switched off, so later initAds calls only
		// hide the layout.
		App.getInstance().hasAds = false;
		adLayout.setVisibility(View.GONE);
		if (adView != null) {
			adView.setAdListener(null);
			adLayout.removeView(adView);
		}
		App.getInstance().adsShow = false;
	}
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		adLayout.setVisibility(View.GONE);
		// Clearing adsShow first lets initAds pass its guard and request a new banner at once.
		App.getInstance().adsShow = false;
		initAds();
	}
	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}
	@Override
	public void onPresentScreen(Ad arg0) {
		
	}
	@Override
	public void onReceiveAd(Ad arg0) {
		if (App.getInstance().hasAds) {
			adLayout.setVisibility(View.VISIBLE);
		}
		// showImp makes this notice appear once, and SHOWED is stored so that is kept across runs.
		if (App.getInstance().showImp) {
			SharedPreferences.Editor e = App.getInstance().sp.edit();
			e.putBoolean("SHOWED", true);
			e.commit();
			Toast.makeText(this, "Поддержи разработчика - кликини на рекламу", Toast.LENGTH_LONG).show();
			App.getInstance().showImp = false;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		App.getInstance().ma = this;
		if (App.getInstance().hasAds) {
			initAds();
		}
		
		if (App.getInstance().hasUpdating) {
			showUpdateDLG();
		}
		// FIRST defaults to true, so the notice appears on the first start and is then switched
		// off.
		boolean first = App.getInstance().sp.getBoolean("FIRST", true);
		if (first) {
			Toast.makeText(this, "Новое в этой версии:\n меню->тексты, и читаем о пацан" +"ах", Toast.LENGTH_LONG).show();
			SharedPreferences.Editor e = App.getInstance().sp.edit();
			e.putBoolean("FIRST", false);
			e.commit();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().ma = null;
	}
	public void showUpdateDLG() {
		App.getInstance().hasUpdating = false;
		showDialog(1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog.Builder adb = null;
			switch (id) {
		case 1:
			adb = new AlertDialog.Builder(this);
			adb.setTitle("Обновление");
			adb.setMessage("Доступно обновление приложения. Установить?");
			adb.setCancelable(true);
			adb.setNegativeButton("Нет", null);
			adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Hands App's downloaded package file to the system installer through the
					// package-archive MIME type.
					i.setDataAndType(Uri.fromFile(App.getInstance().apkfile), "application/vnd.android.package-archive");
					startActivity(i);
				}
			});
			d = adb.create();
			break;
			default :
				break;	
			}
			return d;
	}
	public void show(String a) {
		Toast.makeText(this, a, Toast.LENGTH_LONG).show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// Ids match onCreateOptionsMenu: 0 opens VActivity and 5 opens BlogActivity.
			switch (item.getItemId()) {
				case 0:
					Intent intent = new Intent(this, VActivity.class);
					startActivity(intent);				
					break;
				case 5:
					startActivity(new Intent(this, BlogActivity.class));
				break;
			}
			return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		App.getInstance().adsShow = false;
		adapter = new FAdapter(this);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		
		edittext = (EditText)findViewById(R.id.editText1);
		adLayout = (LinearLayout)findViewById(R.id.rl);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				findViewById(R.id.linearLayout1).requestFocus();
				String s = edittext.getEditableText().toString();
				search(s);
				imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
			}
		});
		// A single-letter search fills the list at startup; imm is assigned right after, before
		// any button click can use it.
		search("а");
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
	public void forLetter(String ss) {
		final String s = ss.toLowerCase();
		// Only the first character is tested, but the whole lowered string is compared with
		// getLetter; the first match clears the list, so when nothing matches the old results stay
		// and a toast says so.
		if (Character.isLetter(s.charAt(0))) {	
		new Thread() {
			@Override
				public void run() {
				boolean first = true;
					for (int i = 0; i < App.getInstance().as.size(); i++) {
							if (s.equals(App.getInstance().as.get(i).getLetter())) {
								if (first) {
								first = false;
								handler.sendEmptyMessage(M_CLEAR);
								}
								handler.sendMessage(handler.obtainMessage(M_ADD, App.getInstance().as.get(i)));
							}
					}
					if (first) {
						handler.sendMessage(handler.obtainMessage(M_TOAST, "Слов, начинающихся с \"" + s + "\" не найдено"));
					}
				}
		}.start();
		} else {
			show("Введите букву или слово из трех и более букв для поиска");
		}
	}
	/**
	 * Builds a new Article for display instead of changing a; it runs on the Searcher thread and
	 * posts the result with M_ADD.
	 */
	private void format(Article a, String ss) {
		String ts = a.getTitle().toLowerCase();
		String res = "";
		Article ar = new Article();
		if (ts.contains(ss)) {
			// the query is matched literally and trailing matches are kept
			String[] sp = ts.split(Pattern.quote(ss), -1);
			for (int i = 0; i < sp.length; i++) {
				res += TextUtils.htmlEncode(sp[i]);
				if (i < sp.length - 1) {
					res += "<font color=\"red\">" + TextUtils.htmlEncode(ss) + "</font>";
				}
			}
			ar.setSptitle(Html.fromHtml(res));
		} else {
			ar.setTitle(ts);
		}
		ts = a.getText().toLowerCase();
		res = "";
		if (ts.contains(ss)) {
			String[] sp = ts.split(Pattern.quote(ss), -1);
			for (int i = 0; i < sp.length; i++) {
				res += TextUtils.htmlEncode(sp[i]);
				if (i < sp.length - 1) {
					res += "<font color=\"red\">" + TextUtils.htmlEncode(ss) + "</font>";
				}
			}
			ar.setSptext(Html.fromHtml(res));
		} else {
			ar.setText(ts);
		}	
		handler.sendMessage(handler.obtainMessage(M_ADD, ar));
	}
	public void searchWord(String t) {
		if (sr != null) {
			// The previous search is only flagged; it ends at its next loop check.
			sr.stop = true;
		}
		sr = new Searcher(t);
	}
	public void search(String s) {
		if (App.getInstance().f != null) {
			App.getInstance().f.send("main");
		}
		// Length 1 lists by letter and 3 or more searches; empty and two-character queries only
		// show a toast.
		if (s.length() == 1) {
			forLetter(s);
		} else if ((s.length() > 2)) {
			searchWord(s);
		} else {
			show("Слово для поиска должно быть как минимум из трех символов. Поиск по одной букве выведет слова, начинаюшиеся с этой буквы");
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 5, 5, "Тексты");
		menu.add(0, 0, 5, "Викторина");
		return true;
	}
	private class Searcher extends Thread {
		String query;
		int resultCount = 0;
		public Searcher(String s) {
			// The thread starts from the constructor, after query is set, so run always sees it.
			query = s.toLowerCase();
			start();
		}
		public volatile boolean stop = false;
		@Override
		public void run() {
			boolean first = true;
			for (int i = 0; i < App.getInstance().as.size(); i++) {
				if (stop) {
					return;
				}
				// The check runs before each item, so once 21 matches are posted the next item
				// ends the search with a toast and those results stay.
				if (resultCount > 20) {
					handler.sendMessage(handler.obtainMessage(M_TOAST, "Слишком много результатов поиска"));
					return;
				}
				// Titles are checked only when the text misses, so each article is formatted at
				// most once.
				if (App.getInstance().as.get(i).getText().toLowerCase().contains(query)) {
					if (first) {
						first = false;
						handler.sendEmptyMessage(M_CLEAR);
					}
					format(App.getInstance().as.get(i), query);
					resultCount++;
				} else {
					
					if (App.getInstance().as.get(i).getTitle().toLowerCase().contains(query)) {
						if (first) {
							first = false;
							handler.sendEmptyMessage(M_CLEAR);
						}
						format(App.getInstance().as.get(i), query);
						resultCount++;
					}
				}
			}
			// If nothing matched, the list was never cleared and keeps its previous results.
			if (first) {
				handler.sendMessage(handler.obtainMessage(M_TOAST, "Понятий с выражением \"" + query + "\" не найдено"));
			}
		}
	}
}
