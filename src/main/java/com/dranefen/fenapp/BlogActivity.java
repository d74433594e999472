/*
 * Lists blog entries and shows one entry's content in an article view owned by the bound service.
 * onCreate closes at once if the service is not bound, clears App.blog, wires the list to
 * BlogAdapter and asks the service for the blog. Tapping a row calls getTextBlog, which fades the
 * list out; that fade's end listener swaps in the article and a back button, whose own fade
 * reverses the swap. Registering as App.ba between onStart and onStop lets App's handler add list
 * items, set the status line and start banners here, while the banner state lives in App's
 * hasAdsBlog and adsShowBlog flags shared with the ad callbacks.
 */
package com.dranefen.fenapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class BlogActivity extends Activity implements AdListener {

	private BlogAdapter adapter;
	private ListView lv;
	private TextView tvs;
	private Button toListButton;
	private BlogArticle article;
	/**
	 * fadeOut ends by showing the article; fadeOutButton ends by showing the list again.
	 */
	private Animation fadeIn, fadeOut, fadeOutButton, fadeInButton, fadeInSecond;
	private LinearLayout adLayout;
	private AdView adView;

	/**
	 * The adapter reads App.blog directly, so this refresh is all App's handler needs to show new
	 * or changed items.
	 */
	public void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * adsShowBlog keeps a second banner from being created while one is active. Any old AdView is
	 * detached first so its listener stops firing.
	 */
	public void initAds() {
		if (!App.getInstance().hasAdsBlog)
			adLayout.setVisibility(View.GONE);
		else if (!App.getInstance().adsShowBlog) {
			App.getInstance().adsShowBlog = true;
			if (adView != null) {
				adView.setAdListener(null);
				adLayout.removeView(adView);
			}
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			adView.setAdListener(this);
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.setTesting(false);
			adView.loadAd(adRequest);
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		// Once the ad screen is dismissed, banners stay off in this activity until MSGADS sets
		// hasAdsBlog again.
		App.getInstance().hasAdsBlog = false;
		adLayout.setVisibility(View.GONE);
		if (adView != null) {
			adView.setAdListener(null);
			adLayout.removeView(adView);
		}
		App.getInstance().adsShowBlog = false;
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Clears adsShowBlog so initAds builds a fresh banner and retries at once.
		adLayout.setVisibility(View.GONE);
		App.getInstance().adsShowBlog = false;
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
		// hasAdsBlog may have been cleared by onDismissScreen while the request was pending, so
		// the banner is shown only if it is still set.
		if (App.getInstance().hasAdsBlog)
			adLayout.setVisibility(View.VISIBLE);

		// The prompt appears at most once per install: SHOWED is saved, showImp is cleared, and
		// App.initImp never sets showImp again once SHOWED is true.
		if (App.getInstance().showImp) {
			SharedPreferences.Editor e = App.getInstance().sp.edit();
			e.putBoolean("SHOWED", true);
			e.commit();
			Toast.makeText(
					BlogActivity.this,
					"Поддержи разработчика - кликини на рекламу",
					Toast.LENGTH_LONG).show();
			App.getInstance().showImp = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinearLayout ll = (LinearLayout) findViewById(R.id.blogli);
		// The article view belongs to the service and outlives this activity, so it is added on
		// resume and removed on pause. It must never have two parents at once.
		ll.addView(article);
		// Restores the layout after a pause: if the article was open, the list stays hidden behind
		// the back button.
		if (article.isVisible) {
			toListButton.setVisibility(View.VISIBLE);
			toListButton.setEnabled(true);
			lv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinearLayout ll = (LinearLayout) findViewById(R.id.blogli);
		ll.removeView(article);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While registered, App's handler routes blog, status and ad messages here; after onStop
		// they are skipped for this screen.
		App.getInstance().ba = this;
		if (App.getInstance().hasAdsBlog)
			initAds();
	}

	@Override
	protected void onStop() {
		super.onStop();
		App.getInstance().ba = null;
	}

	/**
	 * An empty string hides the status line; s must not be null, since equals is called on it.
	 */
	public void setStatus(String s) {
		if (s.equals(""))
			tvs.setVisibility(View.GONE);
		else
			tvs.setVisibility(View.VISIBLE);
		tvs.setText(s);
	}

	public void getTextBlog(int pos) {
		// With no active network only the status changes and the list stays. Otherwise the fadeOut
		// listener swaps in the article while the service fetches entry pos, which must be a valid
		// index into App.blog.
		if (App.getInstance().conm.getActiveNetworkInfo() == null)
			setStatus("нет интернета");
		else {
			setStatus("загрузка текста");
			lv.startAnimation(fadeOut);
			App.getInstance().f.getBlog(App.getInstance().blog.get(pos));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The article view and the list come from the service, which may not be bound yet, e.g.
		// right after the process is restored; the screen then closes and the menu opens it again.
		if (App.getInstance().f == null) {
			finish();
			return;
		}
		setContentView(R.layout.activityblog);
		// A new activity has no banner yet, so the flag is reset to let initAds create one.
		App.getInstance().adsShowBlog = false;
		article = App.getInstance().f.article;
		adLayout = (LinearLayout) findViewById(R.id.blogrl);
		// Starts from an empty list; BlogAdapter reads App.blog on every call, so it sees this new
		// one.
		App.getInstance().blog = new ArrayList<BlogItem>();
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alphain);
		fadeOutButton = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alphaout);
		fadeInButton = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alphain);
		fadeInSecond = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alphain);
		// With fill-after off, faded views return to full opacity, so the listeners hide them
		// through visibility instead.
		fadeOutButton.setFillAfter(false);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.alphaout);
		fadeOut.setFillAfter(false);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				article.setVisibility(View.VISIBLE);
				article.isVisible = true;
				article.startAnimation(fadeIn);
				toListButton.setVisibility(View.VISIBLE);
				toListButton.setEnabled(true);
				lv.setVisibility(View.GONE);
				toListButton.startAnimation(fadeInButton);
			}
		});
		fadeOutButton.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				article.setVisibility(View.INVISIBLE);
				article.isVisible = false;
				toListButton.setVisibility(View.INVISIBLE);
				toListButton.setEnabled(false);
				lv.setVisibility(View.VISIBLE);
				lv.startAnimation(fadeIn);
			}
		});
		article.setVisibility(View.INVISIBLE);
		toListButton = (Button) findViewById(R.id.buttolist);
		toListButton.setVisibility(View.INVISIBLE);
		toListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A single fadeOutButton animation runs on both views, and its end listener
				// restores the list.
				article.startAnimation(fadeOutButton);
				toListButton.startAnimation(fadeOutButton);
			}
		});
		lv = (ListView) findViewById(R.id.listView1blog);
		tvs = (TextView) findViewById(R.id.textvievblogstatus);
		adapter = new BlogAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View arg1, int pos,
					long arg3) {
				getTextBlog(pos);
			}
		});
		// createBlog is called on the service before send("blog").
		App.getInstance().f.createBlog();
		App.getInstance().f.send("blog");
	}
}
